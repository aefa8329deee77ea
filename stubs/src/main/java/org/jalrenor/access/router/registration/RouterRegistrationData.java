/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.router.registration;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Value;

import org.jalrenor.access.common.ServiceId;

/**
 * What a service registers with the router; the body of POST and DELETE
 * router/api/v1/registration.
 */
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class RouterRegistrationData {
    ServiceId serviceId;
    String nodeId;
    List<LocalEndpoint> localEndpoints;
    Endpoint readiness;
}
