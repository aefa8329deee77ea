package org.jalrenor.mc.clients.rest;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import lombok.experimental.UtilityClass;

@UtilityClass
public class RestExecutors {

    /**
     * An executor that hands each call through the adapter (e.g. to add authentication or a
     * proxy) before the delegate sends it.
     */
    public static RestExecutor adapting(RestExecutor delegate, UnaryOperator<RestCall<?>> adapter) {
        return new RestExecutor() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> CompletableFuture<T> execute(RestCall<T> restCall) {
                return delegate.execute((RestCall<T>) adapter.apply(restCall));
            }
        };
    }

    /**
     * An executor that sends a failed call again as RetryRestExecutor describes.
     */
    public static RestExecutor retrying(RestExecutor delegate, int maxAttempts, int waitSecsBetweenAttempts,
                                        RetryRestExecutor.FailureHandler failureHandler) {
        return new RetryRestExecutor(delegate, maxAttempts, waitSecsBetweenAttempts, failureHandler);
    }
}
