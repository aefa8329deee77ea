/*
 * Runs AccessClientCall operations against one shared AccessClient inside a tracing scope. Their
 * checked HTTP and I/O failures become UnrecoverableClientException, and close releases the
 * client.
 */
package org.jalrenor.mc.clients;

import java.io.Closeable;
import java.io.IOException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientHttpException;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.opentracing.Scope;
import org.jalrenor.mc.opentracing.Tracer;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class AccessClientCallExecutor implements Closeable {

    private final AccessClient accessClient;

    private final Tracer tracer;

    public <T> T execute(AccessClientCall<T> accessClientCall) {
        // Try-with-resources closes the scope before the catch runs, so the span ends even when
        // the call fails.
        try (Scope ignored = tracer.startSpanIfNeeded("AccessClient")) {
            return accessClientCall.execute(accessClient);
        } catch (AccessClientHttpException | IOException e) {
            throw new UnrecoverableClientException(e);
        }
    }

    @Override
    public void close() throws IOException {
        accessClient.close();
    }

}
