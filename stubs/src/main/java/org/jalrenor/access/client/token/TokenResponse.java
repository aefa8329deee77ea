/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client.token;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Answer of POST api/v1/oauth/token; only the token itself is kept.
 */
@Value
@Builder
@Jacksonized
public class TokenResponse {
    @JsonProperty("access_token")
    String tokenValue;
}
