/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.router.registration;

import lombok.Value;

/**
 * A route: requests whose path matches the path regex go to the target ("$1" refers to a group).
 */
@Value
public class RoutePath {
    String path;
    String target;
}
