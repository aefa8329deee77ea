/*
 * Verifies an access token string by delegating to the access service through the shared call
 * executor. It either returns the verified JWT or throws a checked exception carrying the
 * service's failure reason. verify narrows that JWT to a value holding only subject, issuer and
 * scopes.
 */
package org.jalrenor.mc.clients.auth;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.mc.clients.AccessClientCallExecutor;

@Slf4j
@RequiredArgsConstructor
public class AuthClient {

    private final AccessClientCallExecutor accessClientCallExecutor;

    public Token verify(String token) throws InvalidTokenException {
        JwtAccessToken accessToken = verifyToken(token);
        return new Token(accessToken.getSubject(), accessToken.getIssuer(), accessToken.getScope());
    }

    public JwtAccessToken verifyToken(String token) throws InvalidTokenException {
        TokenVerifyResult verifyResult = verifyTokenOnAccess(token);
        if (verifyResult.isSuccessful()) {
            // A successful result is expected to carry a token; requireNonNull turns a missing one
            // into a NullPointerException instead of returning null to callers.
            JwtAccessToken accessToken = Objects.requireNonNull(verifyResult.getAccessToken());
            log.debug("Access token verified for subject: {}", accessToken.getSubject());
            return accessToken;
        } else {
            throw new InvalidTokenException(verifyResult.getReason());
        }
    }

    private TokenVerifyResult verifyTokenOnAccess(String token) {
        return accessClientCallExecutor.execute(accessClient -> accessClient.token().verify(token));
    }

    @Value
    public static class Token {
        String subject;
        String issuer;
        List<String> scopes;
    }
}
