package org.jalrenor.mc.clients.rest;

/**
 * The service could not be reached, or answered that the resource does not exist (HTTP 404).
 */
public class UnreachableException extends RestException {

    private final boolean notFound;

    public UnreachableException(RestUrlResolver restUrlResolver, String message, Throwable cause, boolean notFound) {
        super(restUrlResolver, message, cause);
        this.notFound = notFound;
    }

    public boolean is404() {
        return notFound;
    }
}
