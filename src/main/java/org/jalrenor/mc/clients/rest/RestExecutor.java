package org.jalrenor.mc.clients.rest;

import java.util.concurrent.CompletableFuture;

/**
 * Sends REST calls. The future completes with the deserialized answer, or exceptionally with a
 * RestException that is not wrapped; the call's callback hears the same outcome.
 */
public interface RestExecutor {
    <T> CompletableFuture<T> execute(RestCall<T> restCall);
}
