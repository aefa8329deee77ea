package org.jalrenor.mc.clients.rest;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Timeouts in milliseconds: to connect, to wait for an answer, and for a caller blocking on a
 * call's future.
 */
@Value
@AllArgsConstructor
public class Timeouts {
    int connectionTimeout;
    int socketTimeout;
    int asyncTimeoutMillis;
}
