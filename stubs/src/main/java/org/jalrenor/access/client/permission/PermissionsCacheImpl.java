/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client.permission;

import lombok.RequiredArgsConstructor;

import org.jalrenor.access.client.AccessClient;

/**
 * The permissions cache of an Access client; it only keeps the client it belongs to.
 */
@RequiredArgsConstructor
public class PermissionsCacheImpl implements PermissionsCache {

    private final AccessClient accessClient;
}
