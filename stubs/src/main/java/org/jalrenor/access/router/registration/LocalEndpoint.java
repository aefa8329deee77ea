/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.router.registration;

import java.util.List;

import lombok.Value;

/**
 * A local port of the registering service and the routes the router forwards to it.
 */
@Value
public class LocalEndpoint {
    int port;
    EndpointProtocol protocol;
    List<RoutePath> routes;
}
