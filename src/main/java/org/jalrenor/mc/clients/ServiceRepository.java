package org.jalrenor.mc.clients;

import java.util.Optional;

import org.jalrenor.primitives.ServiceType;

/**
 * Looks up the stored id and version of a service type at a deployment URL; either is empty when
 * nothing is recorded.
 */
public interface ServiceRepository {
    Optional<String> findServiceId(JpdBaseUrl jpdBaseUrl, ServiceType serviceType);
    Optional<String> findServiceVersion(JpdBaseUrl jpdBaseUrl, ServiceType serviceType);
}
