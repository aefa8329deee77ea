/*
 * Supplies the JpdClient that talks to the given platform base URL.
 */
package org.jalrenor.mc.clients;

@FunctionalInterface
public interface JpdClientProvider {

    JpdClient get(JpdBaseUrl platformBaseUrl);
}
