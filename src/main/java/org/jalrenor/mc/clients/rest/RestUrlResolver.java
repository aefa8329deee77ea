package org.jalrenor.mc.clients.rest;

import java.net.URL;

import org.jalrenor.primitives.ServiceType;

/**
 * Resolves the URL of a call when it is sent.
 */
public interface RestUrlResolver {

    URL getURL();

    /**
     * The service the URL points at, reported with failures; UNKNOWN unless the resolver knows it.
     */
    default ServiceType getServiceType() {
        return ServiceType.UNKNOWN;
    }
}
