/*
 * Copies host, port, username and password from the stored Proxy onto a new client-side Proxy
 * through its builder; a null input returns null instead of an empty proxy.
 */
package org.jalrenor.mc.jdbc.repositories;

public class ProxyMapperImpl implements ProxyMapper {

    @Override
    public org.jalrenor.mc.clients.rest.Proxy map(Proxy proxy) {
        if (proxy == null) {
            return null;
        }

        org.jalrenor.mc.clients.rest.Proxy.ProxyBuilder proxyBuilder = org.jalrenor.mc.clients.rest.Proxy.builder();

        proxyBuilder.host(proxy.getHost());
        proxyBuilder.port(proxy.getPort());
        proxyBuilder.username(proxy.getUsername());
        proxyBuilder.password(proxy.getPassword());

        return proxyBuilder.build();
    }
}
