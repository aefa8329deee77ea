package org.jalrenor.mc.clients.rest;

/**
 * The service did not answer in time.
 */
public class HttpTimeoutException extends RestException {

    public HttpTimeoutException(RestUrlResolver restUrlResolver, String message, Throwable cause) {
        super(restUrlResolver, message, cause);
    }
}
