package org.jalrenor.mc.clients.rest;

import lombok.Builder;
import lombok.Value;

/**
 * A bearer token sent in the Authorization header of a call.
 */
@Value
@Builder
public class AuthorizationToken {
    String value;

    public static AuthorizationToken of(String value) {
        return new AuthorizationToken(value);
    }
}
