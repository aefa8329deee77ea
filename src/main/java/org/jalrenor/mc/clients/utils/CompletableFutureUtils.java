/*
 * Builds completion handlers that route a future's outcome to a RestCallback. Results go to
 * onSuccess, and every failure reaches onError as a RestException. That exception is either the
 * one thrown or one built by a single shared mapper from the URL resolver and the stack trace
 * supplied when the handler was made.
 */
package org.jalrenor.mc.clients.utils;

import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.RestExceptionMapper;
import org.jalrenor.mc.clients.rest.RestUrlResolver;

@UtilityClass
public class CompletableFutureUtils {

    private static final RestExceptionMapper REST_EXCEPTION_MAPPER = new RestExceptionMapper();

    public static <T> BiConsumer<T, Throwable> handleErrors(
            RestCallback<T> callback,
            RestUrlResolver restUrlResolver,
            StackTraceElement[] originalStacktrace
    ) {
        return (response, throwable) -> {
            if (throwable == null) {
                callback.onSuccess(response);
            } else {
                Throwable causedBy = throwable;
                // Failures from dependent stages arrive wrapped in CompletionException, so one
                // level is unwrapped and the real cause decides the path.
                if (throwable instanceof CompletionException) {
                    causedBy = throwable.getCause();
                }
                RestException restException;
                if (causedBy instanceof RestException) {
                    restException = (RestException) causedBy;
                } else {
                    restException = REST_EXCEPTION_MAPPER.map(causedBy, restUrlResolver, originalStacktrace);
                }
                callback.onError(restException);
            }
        };
    }
}
