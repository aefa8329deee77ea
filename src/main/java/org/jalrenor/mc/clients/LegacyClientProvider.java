/*
 * Supplies the LegacyClient for a JPD base URL; JpdClients implements it with a per-URL cache.
 */
package org.jalrenor.mc.clients;

@FunctionalInterface
public interface LegacyClientProvider {
    LegacyClient getLegacy(JpdBaseUrl jpdBaseUrl);
}
