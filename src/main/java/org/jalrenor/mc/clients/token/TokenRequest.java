/*
 * JSON body for the OAuth token endpoint, built by TokenClient.buildRequest; Jackson writes its
 * fields in snake case, such as grant_type, expires_in and include_reference_token.
 */
package org.jalrenor.mc.clients.token;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TokenRequest {
  String username;
  String scope;
  boolean refreshable;
  String grantType;
  long expiresIn;
  String audience;
  boolean includeReferenceToken;
}
