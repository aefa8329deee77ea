/*
 * Serves the stored ACCESS token of a JPD and renews it shortly before it expires by exchanging it
 * through the TokenClient. Renewal happens only for tokens with the MC pairing scope whose expiry
 * falls within threshold of now. The exchanged token replaces the stored one. If the exchange
 * fails, the old token is still returned. When no ACCESS token is stored, the result is empty and
 * no token is created.
 */
package org.jalrenor.mc.clients.utils;

import static org.jalrenor.primitives.ServiceType.ACCESS;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdTokenRepository;
import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.jalrenor.mc.clients.rest.AuthorizationTokenProvider;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.token.TokenClient;
import org.jalrenor.mc.common.util.JwtTokenUtils;

@Slf4j
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public class RefreshingAccessTokenProvider implements AuthorizationTokenProvider {

    private final JpdBaseUrl jpdBaseUrl;
    private final JpdTokenRepository jpdTokenRepository;
    private final Supplier<TokenClient> tokenRestClientSupplier;
    private final Clock clock;
    private final Duration threshold;
    private final JwtExpirationExtractor tokenExpirationExtractor;
    private final JwtTokenScopeChecker jwtTokenScopeChecker;

    public RefreshingAccessTokenProvider(JpdBaseUrl jpdBaseUrl, JpdTokenRepository jpdTokenRepository,
                                         Supplier<TokenClient> tokenRestClientSupplier, Clock clock,
                                         Duration threshold) {
        // Defaults expiry extraction and the scope check to JwtTokenUtils; the protected
        // constructor generated by Lombok accepts other implementations.
        this(jpdBaseUrl, jpdTokenRepository, tokenRestClientSupplier, clock, threshold, JwtTokenUtils::getExpiration,
                JwtTokenUtils::hasMcPairingScope);
    }

    @Override
    public Optional<AuthorizationToken> getToken() {
        Optional<AuthorizationToken> optionalAccessToken = jpdTokenRepository.findServiceTokenByUrl(jpdBaseUrl, ACCESS);

        if (optionalAccessToken.isPresent() && needsRenewal(optionalAccessToken.get().getValue())) {
            try {
                // The exchange receives the current token through a supplier lambda that returns
                // the already loaded Optional.
                String token = tokenRestClientSupplier.get().exchangeMcAccessToken(() -> optionalAccessToken);
                log.debug("Access Token exchanged for {}", jpdBaseUrl.getRawValue());
                AuthorizationToken authorizationToken = AuthorizationToken.of(token);
                saveTokenInDatabase(authorizationToken);
                return Optional.of(authorizationToken);
            } catch (RestException e) {
                // The failure is only logged and execution falls through, so the caller still gets
                // the old, soon-expiring token.
                log.warn("Unable to exchange token", e);
            }
        }
        // Reached when no token is stored, when no renewal is due, or when the exchange failed.
        return optionalAccessToken;
    }

    private void saveTokenInDatabase(AuthorizationToken serviceToken) {
        jpdTokenRepository.replaceServiceToken(jpdBaseUrl, ACCESS, serviceToken);
    }

    private boolean needsRenewal(String token) {
        if (!jwtTokenScopeChecker.hasMcPairingScope(token)) {
            // If we do not have a generic token, this token won't be refreshed
            return false;
        }

        Optional<Long> expiration = tokenExpirationExtractor.extract(token);
        if (expiration.isPresent()) {
            // Expiry is read as epoch seconds. With a threshold of 600 s, a token expiring 300 s
            // from now counts as due, and one expiring 900 s from now does not.
            return clock.instant()
                    .plusSeconds(threshold.getSeconds())
                    .isAfter(Instant.ofEpochSecond(expiration.get()));
        }
        log.debug("Token has no expiration so will not be refreshed");
        return false;
    }

    /**
     * Returns the JWT expiry in epoch seconds, or empty when there is none; the Tracker provider
     * also uses this interface.
     */
    interface JwtExpirationExtractor {
        Optional<Long> extract(@Nullable String token);
    }

}
