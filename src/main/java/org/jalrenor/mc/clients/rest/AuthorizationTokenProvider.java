package org.jalrenor.mc.clients.rest;

import java.util.Optional;

/**
 * Gives the bearer token of a call when it is sent; empty sends the call without one.
 */
@FunctionalInterface
public interface AuthorizationTokenProvider {

    /**
     * Explicitly no authorization: a call carrying it counts as authenticated, so no token is
     * filled in for it.
     */
    AuthorizationTokenProvider NO_AUTH = Optional::empty;

    Optional<AuthorizationToken> getToken();
}
