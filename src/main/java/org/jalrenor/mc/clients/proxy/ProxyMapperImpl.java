/*
 * Copies a ProxyDto field by field into a Proxy through its builder: key, host, port, credentials,
 * NT host and domain.
 */
package org.jalrenor.mc.clients.proxy;

public class ProxyMapperImpl implements ProxyMapper{
    @Override
    public Proxy map(ProxyDto proxy) {
        // Null input gives null rather than an empty Proxy.
        if ( proxy == null ) {
            return null;
        }

        Proxy.ProxyBuilder proxyBuilder = Proxy.builder();

        proxyBuilder.key( proxy.getKey() );
        proxyBuilder.host( proxy.getHost() );
        proxyBuilder.port( proxy.getPort() );
        proxyBuilder.username( proxy.getUsername() );
        proxyBuilder.password( proxy.getPassword() );
        proxyBuilder.ntHost( proxy.getNtHost() );
        proxyBuilder.domain( proxy.getDomain() );

        return proxyBuilder.build();
    }
}
