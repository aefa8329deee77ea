/*
 * Stand-in for the platform's HTTP client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.client.http.model;

import lombok.Data;

/**
 * The HTTP proxy an Access client sends its requests through.
 */
@Data
public class ProxyConfig {
    private String host;
    private int port = 8080;
    private String username;
    private String password;
}
