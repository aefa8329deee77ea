/*
 * Keeps a JPD's ACCESS token valid by creating a new one directly through the Access client.
 * Unlike the exchanging provider, it acts when no token is stored or when the stored token expires
 * within threshold, whatever its scopes. The request comes from TokenUtils: the JFMC service id is
 * the subject and the Access service id is the audience. A created token replaces the stored one.
 * A RestException leaves the old value in place and returns it, while an
 * UnrecoverableClientException clears the stored ACCESS token and returns empty.
 */
package org.jalrenor.mc.clients.utils;

import static org.jalrenor.primitives.ServiceType.ACCESS;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.client.token.TokenResponse;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.mc.clients.AccessClientCallExecutor;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdTokenRepository;
import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.jalrenor.mc.clients.rest.AuthorizationTokenProvider;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.common.util.JwtTokenUtils;
import org.jalrenor.primitives.ServiceIdSupplier;

@Slf4j
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public class RefreshingLocalAccessTokenProvider implements AuthorizationTokenProvider {

    private final JpdBaseUrl jpdBaseUrl;
    private final JpdTokenRepository jpdTokenRepository;
    private final Clock clock;
    private final Duration threshold;
    private final JwtExpirationExtractor tokenExpirationExtractor;
    private final ServiceIdSupplier jfmcServiceIdSupplier;
    private final Supplier<ServiceId> accessServiceIdSupplier;
    private final Supplier<AccessClientCallExecutor> accessClientCallExecutorSupplier;

    public RefreshingLocalAccessTokenProvider(JpdBaseUrl jpdBaseUrl, JpdTokenRepository jpdTokenRepository, Clock clock,
                                              Duration threshold, ServiceIdSupplier jfmcServiceIdSupplier,
                                              Supplier<ServiceId> accessServiceIdSupplier,
                                              Supplier<AccessClientCallExecutor> accessClientCallExecutorSupplier) {
        // Defaults expiry extraction to JwtTokenUtils::getExpiration; the protected constructor
        // generated by Lombok accepts another extractor.
        this(jpdBaseUrl, jpdTokenRepository, clock, threshold, JwtTokenUtils::getExpiration, jfmcServiceIdSupplier,
                accessServiceIdSupplier, accessClientCallExecutorSupplier);
    }

    @Override
    public Optional<AuthorizationToken> getToken() {
        Optional<AuthorizationToken> optionalAccessToken = jpdTokenRepository.findServiceTokenByUrl(jpdBaseUrl, ACCESS);

        // A missing token is created here instead of being returned as empty, which is the main
        // difference from RefreshingAccessTokenProvider.
        if (optionalAccessToken.isEmpty() || needsTokenRenewal(optionalAccessToken.get().getValue())) {
            try {
                TokenRequest tokenRequest = createAccessToken();
                // The executor is fetched from its supplier on each renewal, and the create call
                // runs through it with the Access client.
                TokenResponse tokenResponse = accessClientCallExecutorSupplier.get()
                        .execute(accessClient -> accessClient.token().create(tokenRequest));

                log.info("Renewing Access Token");
                AuthorizationToken authorizationToken = AuthorizationToken.of(tokenResponse.getTokenValue());
                saveTokenInDatabase(authorizationToken);
                return Optional.of(authorizationToken);
            } catch (RestException e) {
                // After a recoverable failure the method falls through and returns the stored
                // token, which is empty if none was stored.
                log.warn("Unable to renew Access token", e);
            } catch (UnrecoverableClientException e) {
                log.warn("Unable to renew Access token. Clearing the access token for {}", jpdBaseUrl, e);
                // Clearing the stored ACCESS token means the next call finds nothing and attempts
                // a fresh creation.
                jpdTokenRepository.clearTokens(jpdBaseUrl, List.of(ACCESS));
                return Optional.empty();
            }
        }
        return optionalAccessToken;
    }

    private TokenRequest createAccessToken() {
        // Both service ids are read from their suppliers at request time, not when the provider is
        // built.
        return TokenUtils.buildRequest(jfmcServiceIdSupplier.get().getFormattedString(), accessServiceIdSupplier.get());
    }

    private void saveTokenInDatabase(AuthorizationToken serviceToken) {
        jpdTokenRepository.replaceServiceToken(jpdBaseUrl, ACCESS, serviceToken);
    }

    private boolean needsTokenRenewal(String token) {
        Optional<Long> expiration = tokenExpirationExtractor.extract(token);
        if (expiration.isPresent()) {
            // With the 7-day tokens from TokenUtils and a one-day threshold, a token is renewed
            // once it is more than six days old.
            return clock.instant()
                    .plusSeconds(threshold.getSeconds())
                    .isAfter(Instant.ofEpochSecond(expiration.get()));
        }
        // A token with no readable expiry is kept as it is and never renewed by this provider.
        log.debug("Token has no expiration so a token will not be created");
        return false;
    }

    /**
     * It has the same shape as RefreshingAccessTokenProvider.JwtExpirationExtractor but is a
     * separate type, so JwtTokenUtils::getExpiration is bound to each one separately.
     */
    interface JwtExpirationExtractor {
        Optional<Long> extract(@Nullable String token);
    }

}
