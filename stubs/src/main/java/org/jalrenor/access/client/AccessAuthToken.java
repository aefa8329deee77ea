/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client;

import java.util.function.Function;

import lombok.EqualsAndHashCode;

/**
 * A bearer token the client sends as "Authorization: Bearer <value>". getTokenValue is read on
 * every request, so a subclass may answer a changing value.
 */
@EqualsAndHashCode
public class AccessAuthToken {

    private final String tokenValue;

    public AccessAuthToken(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    public String getTokenValue() {
        return tokenValue;
    }

    /**
     * Applies the visitor to this token and returns its result.
     */
    public <T> T accept(Function<? super AccessAuthToken, ? extends T> visitor) {
        return visitor.apply(this);
    }
}
