/*
 * Stand-in for the platform's HTTP client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.client.http;

import java.net.URI;

import lombok.Builder;
import lombok.Value;

/**
 * One HTTP request to an absolute URL, sent by an Access client with its own authentication.
 */
@Value
@Builder
public class RestRequest {
    String method;
    String url;
    String contentType;
    byte[] body;

    public static RestRequestBuilder get(String url) {
        return builder().method("GET").url(url);
    }

    public static RestRequestBuilder patch(String url) {
        return builder().method("PATCH").url(url);
    }

    /**
     * The path of the URL, without scheme, host and query.
     */
    public String getPath() {
        return URI.create(url).getPath();
    }
}
