/*
 * Looks up the remote client to use for one deployment base URL.
 */
package org.jalrenor.mc.clients;

@FunctionalInterface
public interface RemoteJpdClientProvider {
    RemoteJpdClient getRemote(JpdBaseUrl jpdBaseUrl);
}
