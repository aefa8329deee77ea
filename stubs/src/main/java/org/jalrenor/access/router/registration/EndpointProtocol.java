/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.router.registration;

/**
 * Protocol the router speaks to a local endpoint.
 */
public enum EndpointProtocol {
    HTTP1
}
