/*
 * Builds Access token requests with fixed terms: the admin scope, a lifetime of seven days, and no
 * refresh.
 */
package org.jalrenor.mc.clients.utils;

import static java.util.concurrent.TimeUnit.DAYS;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.experimental.UtilityClass;

import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.common.ServiceId;

@UtilityClass
public class TokenUtils {
    /**
     * Seven days converted to seconds is 604,800.
     */
    protected static final Long expiresInSecs = TimeUnit.SECONDS.convert(7, DAYS);
    /**
     * Written out here; it is the same scope value that LazyServiceTokenProvider takes from
     * AccessTokenScope.
     */
    protected static final List<String> tokenScope = List.of("applied-permissions/admin");

    public static TokenRequest buildRequest(String subject, ServiceId audience){
        return TokenRequest.builder()
                .subject(subject)
                .audience(audience)
                .scopes(tokenScope)
                .expiresIn(expiresInSecs)
                .refreshable(false)
                .build();
    }
}
