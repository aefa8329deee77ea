/*
 * Creates a new ServerDetailsClient for each requested base URL, all sharing the REST executor,
 * resolver factory and async timeout given at construction.
 */
package org.jalrenor.mc.clients;

import lombok.AllArgsConstructor;

import org.jalrenor.mc.clients.details.ServerDetailsClient;
import org.jalrenor.mc.clients.rest.RestExecutor;

@AllArgsConstructor
public class DefaultServerDetailsClientProvider implements ServerDetailsClientProvider {

    private final RestExecutor restExecutor;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final int asyncTimeoutMillis;

    @Override
    public ServerDetailsClient get(JpdBaseUrl platformBaseUrl) {
        return new ServerDetailsClient(restExecutor, jpdUrlResolverFactory, platformBaseUrl, asyncTimeoutMillis);
    }
}
