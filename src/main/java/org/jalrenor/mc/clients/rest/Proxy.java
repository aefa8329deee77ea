package org.jalrenor.mc.clients.rest;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

/**
 * An HTTP proxy; username and password are optional.
 */
@Value
@Builder
public class Proxy {
    String host;
    Integer port;
    String username;
    @ToString.Exclude
    String password;
}
