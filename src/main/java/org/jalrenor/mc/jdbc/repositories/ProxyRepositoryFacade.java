/*
 * Hands the stored proxy setting to the REST client layer: find runs a job on a connection from
 * the DataSource, reads the proxy through ProxyRepository and converts it with ProxyMapper. The
 * package-private constructor lets the runner and repository factory be replaced.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.Optional;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ProxyRepositoryFacade implements org.jalrenor.mc.clients.utils.ProxyRepository {

    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    private final RepositoryFactory<ProxyRepository> proxyRepositoryFactory;

    public ProxyRepositoryFacade(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner(), ProxyRepository::new);
    }

    @Override
    public Optional<org.jalrenor.mc.clients.rest.Proxy> find() {
        return databaseJobRunner.runJob(dataSource, connection -> {
            ProxyRepository proxyRepository = proxyRepositoryFactory.create(connection);
            Proxy proxy = proxyRepository.find();
            // A null row becomes Optional.empty rather than reaching Optional.of, which rejects
            // null.
            if (proxy != null) {
                return Optional.of(ProxyMapper.INSTANCE.map(proxy));
            }
            return Optional.empty();
        });
    }
}
