package org.jalrenor.mc.clients.rest;

import java.util.Optional;

/**
 * Gives the proxy a call goes through; empty means a direct connection.
 */
@FunctionalInterface
public interface ProxyProvider {
    Optional<Proxy> getProxy();
}
