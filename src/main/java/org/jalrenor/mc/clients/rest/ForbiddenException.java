/*
 * AsyncHttpRestExecutor builds it for 401 and 403 answers, passing the resolver's service type,
 * which is UNKNOWN unless the resolver overrides getServiceType. RetryRestExecutor may give it one
 * extra attempt.
 */
package org.jalrenor.mc.clients.rest;

import lombok.Getter;

import org.jalrenor.primitives.ServiceType;

/**
 * The service refused the call's credentials (HTTP 401 or 403).
 */
@Getter
public class ForbiddenException extends RestException {

    private final ServiceType serviceType;

    public ForbiddenException(RestUrlResolver restUrlResolver, ServiceType serviceType, String message, Throwable cause) {
        super(restUrlResolver, message, cause);
        this.serviceType = serviceType;
    }
}
