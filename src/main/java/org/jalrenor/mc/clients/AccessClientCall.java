/*
 * Functional interface for one operation run against an AccessClient, which may fail with HTTP or
 * I/O errors.
 */
package org.jalrenor.mc.clients;

import java.io.IOException;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientHttpException;

@FunctionalInterface
public interface AccessClientCall<T> {
    T execute(AccessClient accessClient) throws AccessClientHttpException, IOException;
}
