/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client.token;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.ServiceId;

/**
 * A token to create through POST api/v1/oauth/token. expiresIn is in seconds; 0 means a token
 * that never expires, null leaves the lifetime to Access. audience may be null.
 */
@Value
@Builder
public class TokenRequest {
    String subject;
    ServiceId audience;
    List<String> scopes;
    Long expiresIn;
    boolean refreshable;
}
