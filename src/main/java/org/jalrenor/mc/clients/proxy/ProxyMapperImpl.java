package org.jalrenor.mc.clients.proxy;

public class ProxyMapperImpl implements ProxyMapper{
    @Override
    public Proxy map(ProxyDto proxy) {
        // A null DTO maps to null, not to an empty Proxy. Every field, including the password, is
        // copied unchanged.
        if ( proxy == null ) {
            return null;
        }

        Proxy.ProxyBuilder proxy1 = Proxy.builder();

        proxy1.key( proxy.getKey() );
        proxy1.host( proxy.getHost() );
        proxy1.port( proxy.getPort() );
        proxy1.username( proxy.getUsername() );
        proxy1.password( proxy.getPassword() );
        proxy1.ntHost( proxy.getNtHost() );
        proxy1.domain( proxy.getDomain() );

        return proxy1.build();
    }
}
