/*
 * Stand-in for the platform's HTTP client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.client.http;

import java.nio.charset.StandardCharsets;

import lombok.Value;

/**
 * The status and body of an answered RestRequest. An empty body is null.
 */
@Value
public class RestResponse {
    int statusCode;
    byte[] body;

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public String getBodyAsString() {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }
}
