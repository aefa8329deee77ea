/*
 * Reacts to a proxy change by reading the current proxy from the repository and handing it to the
 * clients.
 */
package org.jalrenor.mc.clients.proxy;

import java.util.Optional;

import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.utils.ProxyRepository;

public class ProxyChangedEventHandler {

    private final ProxyRepository proxyRepository;
    private final JpdClients jpdClients;

    public ProxyChangedEventHandler(ProxyRepository proxyRepository, JpdClients jpdClients){
        this.jpdClients = jpdClients;
        this.proxyRepository = proxyRepository;
    }

    public void proxyChange() {
        Optional<org.jalrenor.mc.clients.rest.Proxy> proxy = proxyRepository.find();
        // An absent proxy is passed on as null rather than as an empty Optional.
        jpdClients.updateProxy(proxy.orElse(null));
    }
}
