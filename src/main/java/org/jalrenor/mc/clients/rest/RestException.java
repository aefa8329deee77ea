package org.jalrenor.mc.clients.rest;

import lombok.Getter;

/**
 * A failed REST call: an error answer, a transport failure or an unreadable answer.
 */
@Getter
public class RestException extends RuntimeException {

    private final transient RestUrlResolver restUrlResolver;

    public RestException(RestUrlResolver restUrlResolver, String message, Throwable cause) {
        super(message, cause);
        this.restUrlResolver = restUrlResolver;
    }
}
