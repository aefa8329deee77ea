/*
 * Provides the Tracker service token, and the procedure depends on the Tracker version recorded
 * for the JPD. From version 1.6.0 on it uses the inherited lookup unchanged. For older or unknown
 * versions, a stored token is reused unless it is a pairing-scoped token that is due for renewal.
 * Otherwise a token is obtained through the inherited reuse-or-create step. A pairing-scoped
 * result is first exchanged through exchangeMcAccessTokenForPdn, and the token that is then stored
 * and returned is the exchanged one. The expiry check matches the one in
 * RefreshingAccessTokenProvider and uses that provider's JwtExpirationExtractor.
 */
package org.jalrenor.mc.clients.utils;

import static org.jalrenor.primitives.ServiceType.TRACKER;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdTokenRepository;
import org.jalrenor.mc.clients.ServiceRepository;
import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.jalrenor.mc.clients.token.TokenClient;
import org.jalrenor.mc.common.util.VersionUtils;
import org.jalrenor.primitives.ServiceIdSupplier;
import org.jalrenor.primitives.Version;

@Slf4j
public class LazyTrackerTokenProvider extends LazyServiceTokenProvider {

    public static final Version MINIMUM_TRACKER_VERSION = new Version("1.6.0");

    private final RefreshingAccessTokenProvider.JwtExpirationExtractor expirationExtractor;
    private final Clock clock;
    private final Duration threshold;

    LazyTrackerTokenProvider(JpdBaseUrl jpdBaseUrl, ServiceIdSupplier jfmcServiceIdSupplier,
                             JpdTokenRepository jpdTokenRepository, ServiceRepository serviceRepository,
                             Supplier<TokenClient> tokenRestClientSupplier,
                             RefreshingAccessTokenProvider.JwtExpirationExtractor expirationExtractor, Clock clock,
                             Duration threshold) {
        // Fixes the service type to TRACKER and passes EXPIRES_NEVER, so any token created for
        // Tracker gets that lifetime value.
        super(jpdBaseUrl, jfmcServiceIdSupplier, jpdTokenRepository, serviceRepository,
                tokenRestClientSupplier, TRACKER, EXPIRES_NEVER);
        this.expirationExtractor = expirationExtractor;
        this.clock = clock;
        this.threshold = threshold;
    }

    @Override
    public Optional<AuthorizationToken> getToken() {
        // The version is read from the repository on every call, so a Tracker upgrade takes effect
        // on the next call.
        if (trackerSupportsMcScope()) {
            return super.getToken();
        }

        Optional<AuthorizationToken> existingServiceToken = findTokenInDatabase();

        // A stored token without the pairing scope is never due for renewal, so it is kept until
        // it is replaced or cleared.
        if (existingServiceToken.isPresent() && !needsRenewal(existingServiceToken.get().getValue())) {
            log.debug("Found token of {} for JPD {}", serviceType, jpdBaseUrl.getRawValue());
            return existingServiceToken;
        }

        String tokenValue = getServiceTokenFromAccess();

        if (tokenValue == null) {
            return Optional.empty();
        }

        // Older Trackers cannot use the generic ACCESS token directly, so it is exchanged first
        // and only the exchanged token is stored.
        String rawServiceToken = jwtTokenScopeChecker.hasMcPairingScope(tokenValue)
                ? tokenRestClientSupplier.get().exchangeMcAccessTokenForPdn(() -> Optional.of(AuthorizationToken.of(tokenValue)))
                : tokenValue;

        AuthorizationToken serviceToken = AuthorizationToken.of(rawServiceToken);
        saveTokenInDatabase(serviceToken);
        return Optional.of(serviceToken);
    }

    private boolean trackerSupportsMcScope() {
        // An unknown version counts as too old and leads to the exchange path.
        Optional<String> version = serviceRepository.findServiceVersion(jpdBaseUrl, serviceType);
        if (version.isPresent()) {
            return VersionUtils.isAtLeast(new Version(version.get()), MINIMUM_TRACKER_VERSION);
        }
        return false;
    }

    private boolean needsRenewal(String token) {
        if (!jwtTokenScopeChecker.hasMcPairingScope(token)) {
            // If we do not have a generic token, this token won't be refreshed
            return false;
        }

        Optional<Long> expiration = expirationExtractor.extract(token);
        if (expiration.isPresent()) {
            // A token is due when its expiry falls inside the threshold window. With a threshold
            // of one hour and a token that expires 30 minutes from now, now plus one hour is after
            // the expiry, so the result is true.
            return clock.instant()
                    .plusSeconds(threshold.getSeconds())
                    .isAfter(Instant.ofEpochSecond(expiration.get()));
        }

        log.debug("Token has no expiration so will not be refreshed");
        return false;
    }

}
