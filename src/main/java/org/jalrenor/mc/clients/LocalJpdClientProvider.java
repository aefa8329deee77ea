package org.jalrenor.mc.clients;

/**
 * Provides the local JPD client.
 */
@FunctionalInterface
public interface LocalJpdClientProvider {

    /**
     * Returns the local JPD client.
     *
     * @return the {@code LocalJpdClient}
     */
    LocalJpdClient getLocal();

}
