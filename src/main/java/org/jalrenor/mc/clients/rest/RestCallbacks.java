/*
 * Builds callbacks from lambdas and, through complete, settles a call in one place for the
 * executors: the callback first, then the future. Because the future completes only after the
 * callback returns, code that waits on the future sees the callback's effects.
 */
package org.jalrenor.mc.clients.rest;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@UtilityClass
@Slf4j
public class RestCallbacks {

    /**
     * Each call returns a new callback that drops both outcomes; onNotFoundStatus still routes to
     * its empty onError.
     */
    public static <T> RestCallback<T> noop() {
        return delegate(entity -> { }, error -> { });
    }

    public static <T> RestCallback<T> delegate(Consumer<T> onSuccess, Consumer<RestException> onError) {
        return new RestCallback<>() {
            @Override
            public void onSuccess(T entity) {
                onSuccess.accept(entity);
            }

            @Override
            public void onError(RestException error) {
                onError.accept(error);
            }
        };
    }

    public static <T> RestCallback<T> delegateError(Consumer<RestException> onError) {
        return delegate(entity -> { }, onError);
    }

    /**
     * Reports the final outcome of a call to its callback (a 404 to onNotFoundStatus), then
     * completes the future with it. A callback that throws does not keep the future from
     * completing.
     */
    static <T> void complete(RestCall<T> restCall, CompletableFuture<T> future, T value, RestException error) {
        RestCallback<T> callback = restCall.getCallback() == null ? noop() : restCall.getCallback();
        try {
            if (error == null) {
                callback.onSuccess(value);
            } else if (error instanceof UnreachableException && ((UnreachableException) error).is404()) {
                callback.onNotFoundStatus(error.getRestUrlResolver(), error.getRestUrlResolver().getServiceType(), error.getMessage());
            } else {
                callback.onError(error);
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; an Error thrown by the callback propagates and
            // leaves the future incomplete.
            log.warn("Callback of {} failed", restCall.getRestUrlResolver().getURL(), e);
        }
        if (error == null) {
            future.complete(value);
        } else {
            // The error is stored as it is, not wrapped, so join or get wraps it once in
            // CompletionException or ExecutionException.
            future.completeExceptionally(error);
        }
    }
}
