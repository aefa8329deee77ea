package org.jalrenor.mc.clients.rest;

/**
 * Source of the proxy provider that calls use.
 */
public interface ProxySelector {
    ProxyProvider getProxyProvider();
}
