/*
 * Holds a proxy copied once from another provider at construction, replaceable later through
 * setProxy. Reads and writes are synchronized, and an absent proxy is returned as an empty
 * Optional.
 */
package org.jalrenor.mc.clients;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.mc.clients.rest.Proxy;
import org.jalrenor.mc.clients.rest.ProxyProvider;

@EqualsAndHashCode
public class CachingProxyProvider implements ProxyProvider {
    private Proxy proxy;

    CachingProxyProvider(ProxyProvider repositoryProxyProvider) {
        repositoryProxyProvider.getProxy().ifPresent(value -> this.proxy = value);
    }

    public synchronized void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public synchronized Optional<Proxy> getProxy() {
        return Optional.ofNullable(proxy);
    }
}
