/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client.project;

/**
 * How a project resource is shared.
 */
public enum ProjectResourceStatus {
    SHARED_WITH_ALL,
    SHARED_WITH_ALL_TARGET,
    NONE
}
