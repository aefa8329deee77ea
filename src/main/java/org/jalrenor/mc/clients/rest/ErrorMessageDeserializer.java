package org.jalrenor.mc.clients.rest;

import org.asynchttpclient.Response;

/**
 * Reads the error message of a failed answer.
 */
public interface ErrorMessageDeserializer {
    String read(Response response);
}
