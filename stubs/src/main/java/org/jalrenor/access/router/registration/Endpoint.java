/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.router.registration;

import lombok.Value;

/**
 * A port and path of the registering service, used for its readiness probe.
 */
@Value
public class Endpoint {
    int port;
    String path;
}
