package org.jalrenor.mc.clients;

import org.jalrenor.primitives.ServiceId;

/**
 * Repository for the local JPD.
 */
public interface LocalJpdRepository {

    /**
     * Replaces the home JPD hash of the local service.
     *
     * @param serviceId the ID of the local service
     */
    void replaceHomeJpdHash(ServiceId serviceId);
}
