/*
 * Looks up the server details client for one deployment base URL.
 */
package org.jalrenor.mc.clients;

import org.jalrenor.mc.clients.details.ServerDetailsClient;

@FunctionalInterface
public interface ServerDetailsClientProvider {
    ServerDetailsClient get(JpdBaseUrl jpdBaseUrl);
}
