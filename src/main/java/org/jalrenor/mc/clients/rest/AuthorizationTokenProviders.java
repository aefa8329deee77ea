package org.jalrenor.mc.clients.rest;

/**
 * Chooses the token provider for a call.
 */
@FunctionalInterface
public interface AuthorizationTokenProviders {
    AuthorizationTokenProvider getAuthorizationTokenProvider(RestCall<?> restCall);
}
