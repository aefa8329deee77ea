/*
 * Gives REST clients a ProxyProvider that reads the proxy from the database through a
 * ProxyRepositoryFacade. Each lookup queries the repository again, so a changed proxy is seen
 * without rebuilding anything.
 */
package org.jalrenor.mc.clients.utils;

import java.util.Optional;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.rest.Proxy;
import org.jalrenor.mc.clients.rest.ProxyProvider;
import org.jalrenor.mc.clients.rest.ProxySelector;
import org.jalrenor.mc.jdbc.repositories.ProxyRepositoryFacade;

@Slf4j
public class RepositoryProxySelector implements ProxySelector {

    private final ProxyRepository proxyRepository;

    public RepositoryProxySelector(DataSource dataSource) {
        // The facade is built here from the DataSource, so the repository cannot be swapped in
        // through this constructor.
        proxyRepository = new ProxyRepositoryFacade(dataSource);
    }

    public ProxyProvider getProxyProvider() {
        // Each call on the returned provider invokes getProxy again, and nothing is cached.
        return this::getProxy;
    }

    private Optional<Proxy> getProxy() {
        Optional<Proxy> optionalProxy = proxyRepository.find();
        optionalProxy.ifPresentOrElse(proxy -> log.debug("Proxy '{}' found.", proxy),
                () -> log.debug("No proxy found."));
        return optionalProxy;
    }
}
