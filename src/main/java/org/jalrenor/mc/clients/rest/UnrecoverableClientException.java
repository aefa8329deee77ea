package org.jalrenor.mc.clients.rest;

/**
 * A failure on the client side that retrying does not mend. It is not a RestException: callers
 * catch the two separately.
 */
public class UnrecoverableClientException extends RuntimeException {

    public UnrecoverableClientException(String message) {
        super(message);
    }

    public UnrecoverableClientException(Throwable cause) {
        super(cause);
    }

    public UnrecoverableClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
