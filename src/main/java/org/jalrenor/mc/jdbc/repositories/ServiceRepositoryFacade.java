/*
 * Looks up a JPD service's ID or version by base URL and service type. Both methods run a job on a
 * connection from the DataSource, convert the service type with ServiceTypeMapper, find the
 * Service row through ServiceRepository, and return one of its fields in an Optional that is empty
 * when no row matches.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.Optional;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.jalrenor.mc.clients.JpdBaseUrl;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ServiceRepositoryFacade implements org.jalrenor.mc.clients.ServiceRepository {

    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    /**
     * Builds a repository per connection; the public constructor passes ServiceRepository::new,
     * and the package-private one accepts another factory.
     */
    private final RepositoryFactory<ServiceRepository> serviceRepositoryFactory;

    public ServiceRepositoryFacade(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner(), ServiceRepository::new);
    }

    @Override
    public Optional<String> findServiceId(JpdBaseUrl jpdBaseUrl, org.jalrenor.primitives.ServiceType serviceType) {
        return databaseJobRunner.runJob(dataSource, connection -> {
            ServiceRepository serviceRepository = serviceRepositoryFactory.create(connection);
            // The primitives service type is converted first, because the repository takes the
            // package's own ServiceType.
            Service service = serviceRepository.findByUrlAndServiceType(jpdBaseUrl.getRawValue(),
                    ServiceTypeMapper.INSTANCE.map(serviceType));
            if (service != null) {
                return Optional.of(service.getServiceId());
            }
            return Optional.empty();
        });
    }

    @Override
    public Optional<String> findServiceVersion(JpdBaseUrl jpdBaseUrl, org.jalrenor.primitives.ServiceType serviceType) {
        // Repeats the lookup of findServiceId but returns the version; each call runs its own job,
        // so asking for both the ID and the version queries the row twice.
        return databaseJobRunner.runJob(dataSource, connection -> {
            ServiceRepository serviceRepository = serviceRepositoryFactory.create(connection);
            Service service = serviceRepository.findByUrlAndServiceType(jpdBaseUrl.getRawValue(),
                    ServiceTypeMapper.INSTANCE.map(serviceType));
            if (service != null) {
                return Optional.of(service.getVersion());
            }
            return Optional.empty();
        });
    }

}
