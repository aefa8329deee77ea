package org.jalrenor.mc.clients.rest;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Turns any failure of a call into a RestException: a RestException is kept as it is, a timeout
 * becomes HttpTimeoutException, a host that cannot be reached UnreachableException, anything else
 * a plain RestException.
 */
public class RestExceptionMapper {

    /**
     * @param stackTrace when not null, replaces the stack trace of a newly made exception, so that
     *                   it points at the code that started the call
     */
    public RestException map(Throwable throwable, RestUrlResolver restUrlResolver, StackTraceElement[] stackTrace) {
        Throwable cause = throwable;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof RestException) {
            return (RestException) cause;
        }
        String message = cause.getClass().getSimpleName() + ": " + cause.getMessage();
        RestException restException;
        if (cause instanceof TimeoutException) {
            restException = new HttpTimeoutException(restUrlResolver, message, cause);
        } else if (cause instanceof ConnectException || cause instanceof UnknownHostException
                || cause instanceof NoRouteToHostException || cause instanceof ClosedChannelException) {
            restException = new UnreachableException(restUrlResolver, message, cause, false);
        } else {
            restException = new RestException(restUrlResolver, message, cause);
        }
        if (stackTrace != null) {
            restException.setStackTrace(stackTrace);
        }
        return restException;
    }
}
