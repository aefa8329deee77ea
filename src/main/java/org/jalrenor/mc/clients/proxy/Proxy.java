package org.jalrenor.mc.clients.proxy;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

/**
 * The proxy configured on the local JPD's Artifactory (see ProxyDto for its JSON).
 */
@Value
@Builder
public class Proxy {

    String key;
    String host;
    Integer port;
    String username;
    @ToString.Exclude
    String password;
    String ntHost;
    String domain;
}
