package org.jalrenor.mc.jdbc.repositories;

public class ProxyMapperImpl implements ProxyMapper {

    @Override
    public org.jalrenor.mc.clients.rest.Proxy map(Proxy proxy) {
        // A null proxy maps to null.
        if (proxy == null) {
            return null;
        }

        org.jalrenor.mc.clients.rest.Proxy.ProxyBuilder proxy1 = org.jalrenor.mc.clients.rest.Proxy.builder();

        // Copies host, port and both credentials field by field; the password is passed through
        // unchanged.
        proxy1.host(proxy.getHost());
        proxy1.port(proxy.getPort());
        proxy1.username(proxy.getUsername());
        proxy1.password(proxy.getPassword());

        return proxy1.build();
    }
}
