/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.common;

/**
 * Kinds of project resources; the name is the RESOURCE_TYPE segment of the project resource URLs.
 */
public enum ResourceType {
    DESTINATION
}
