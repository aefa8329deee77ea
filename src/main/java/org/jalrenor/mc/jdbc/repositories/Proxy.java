package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

/**
 * The row of mc_proxy; port, username and password are optional.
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
