/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client.permission;

/**
 * A cache of Access permissions. The project only builds and hands one out; it asks it nothing.
 */
public interface PermissionsCache {
}
