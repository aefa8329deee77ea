/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.common.token;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.access.token.JwtAccessToken;

/**
 * Answer of POST api/v1/tokens/verify: the token's claims when successful, else the reason.
 */
@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TokenVerifyResult {
    boolean successful;
    JwtAccessToken accessToken;
    String reason;
}
