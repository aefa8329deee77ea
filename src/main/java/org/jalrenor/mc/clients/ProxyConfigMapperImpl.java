/*
 * Maps Proxy to ProxyConfig by copying host, port, username and password. A null proxy gives null,
 * and a null port is not set, so the ProxyConfig keeps its own port.
 */
package org.jalrenor.mc.clients;

import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.mc.clients.rest.Proxy;

public class ProxyConfigMapperImpl implements ProxyConfigMapper {

    @Override
    public ProxyConfig map(Proxy proxy) {
        if ( proxy == null ) {
            return null;
        }

        ProxyConfig proxyConfig = new ProxyConfig();

        proxyConfig.setHost( proxy.getHost() );
        if ( proxy.getPort() != null ) {
            proxyConfig.setPort( proxy.getPort() );
        }
        proxyConfig.setUsername( proxy.getUsername() );
        proxyConfig.setPassword( proxy.getPassword() );

        return proxyConfig;
    }
}
