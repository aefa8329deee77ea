package org.jalrenor.mc.clients.rest;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;

import org.asynchttpclient.Response;

/**
 * The successful answer of a call, as its deserializer reads it.
 */
@RequiredArgsConstructor
public class RestCallResponse {

    private final Response response;

    public InputStream getResponseBodyAsStream() {
        return response.getResponseBodyAsStream();
    }

    public String getResponseBody() {
        return response.getResponseBody(StandardCharsets.UTF_8);
    }

    /**
     * The first value of the header, or null.
     */
    public String getHeader(String name) {
        return response.getHeader(name);
    }
}
