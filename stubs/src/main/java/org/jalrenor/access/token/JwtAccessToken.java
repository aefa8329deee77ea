/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.token;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The claims of a verified token, as Access reports them: scope is a list of scope strings.
 */
@Value
@Builder
@Jacksonized
public class JwtAccessToken {
    String subject;
    String issuer;
    List<String> scope;
}
