package org.jalrenor.mc.clients.rest;

import lombok.ToString;
import lombok.Value;

/**
 * Username and password sent as HTTP basic authentication; it takes precedence over a bearer token.
 */
@Value
public class DefaultBasicAuthProvider {
    String username;
    @ToString.Exclude
    String password;
}
