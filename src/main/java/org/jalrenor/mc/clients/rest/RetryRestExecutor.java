package org.jalrenor.mc.clients.rest;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Sends a call up to maxAttempts times while the failure handler asks for it. A ForbiddenException
 * the handler asks to retry gets one more attempt on top (the handler has cleared the stale
 * tokens, so the next attempt uses fresh ones). A callback whose canBeRetried() is false is never
 * retried. The call's callback hears only the final outcome.
 */
@Slf4j
@RequiredArgsConstructor
public class RetryRestExecutor implements RestExecutor {

    private static final RestExceptionMapper REST_EXCEPTION_MAPPER = new RestExceptionMapper();

    private final RestExecutor delegate;
    private final int maxAttempts;
    private final int waitSecsBetweenAttempts;
    private final FailureHandler failureHandler;

    @Override
    public <T> CompletableFuture<T> execute(RestCall<T> restCall) {
        CompletableFuture<T> result = new CompletableFuture<>();
        attempt(restCall, result, 1, false);
        return result;
    }

    private <T> void attempt(RestCall<T> restCall, CompletableFuture<T> result, int attempt, boolean forbiddenRetried) {
        RestCall<T> silentCall = restCall.toBuilder().callback(RestCallbacks.noop()).build();
        delegate.execute(silentCall).whenComplete((value, throwable) -> {
            if (throwable == null) {
                RestCallbacks.complete(restCall, result, value, null);
                return;
            }
            RestException error = REST_EXCEPTION_MAPPER.map(throwable, restCall.getRestUrlResolver(), null);
            boolean forbidden = error instanceof ForbiddenException;
            boolean retry = (restCall.getCallback() == null || restCall.getCallback().canBeRetried())
                    && failureHandler.handleError(error)
                    && (attempt < maxAttempts || forbidden && !forbiddenRetried);
            if (!retry) {
                RestCallbacks.complete(restCall, result, null, error);
                return;
            }
            log.debug("Attempt {} of {} failed, retrying: {}", attempt, restCall.getRestUrlResolver().getURL(), error.getMessage());
            Executor later = CompletableFuture.delayedExecutor(waitSecsBetweenAttempts, TimeUnit.SECONDS);
            later.execute(() -> attempt(restCall, result, attempt + 1, forbiddenRetried || forbidden && attempt >= maxAttempts));
        });
    }

    /**
     * Decides whether a failed call is sent again; it may also act on the failure.
     */
    @FunctionalInterface
    public interface FailureHandler {
        boolean handleError(@Nonnull RestException restException);
    }
}
