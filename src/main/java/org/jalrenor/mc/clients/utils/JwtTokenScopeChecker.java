/*
 * Functional interface, so a lambda can supply the hasMcPairingScope check.
 */
package org.jalrenor.mc.clients.utils;

@FunctionalInterface
public interface JwtTokenScopeChecker {
    boolean hasMcPairingScope(String token);
}
