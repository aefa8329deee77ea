/*
 * Supplies the service token of one service type for one JPD, fetching it at most once and then
 * serving it from the token repository. getToken first returns any token already stored under
 * serviceType. Only when none is stored does it obtain one: it reuses the stored ACCESS token if
 * that token has the MC pairing scope, and otherwise creates a new token through the TokenClient
 * for the service id found in the topology. A newly obtained token is stored under serviceType
 * before it is returned. Failures give Optional.empty instead of throwing, so a later call tries
 * again. Subclasses can override single steps through the protected hooks.
 */
package org.jalrenor.mc.clients.utils;

import static org.jalrenor.primitives.ServiceType.ACCESS;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdTokenRepository;
import org.jalrenor.mc.clients.ServiceRepository;
import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.jalrenor.mc.clients.rest.AuthorizationTokenProvider;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.token.TokenClient;
import org.jalrenor.mc.common.AccessTokenScope;
import org.jalrenor.mc.common.util.JwtTokenUtils;
import org.jalrenor.primitives.ServiceIdSupplier;
import org.jalrenor.primitives.ServiceType;

/**
 * Creates a new service token when needed and saves it to the database.
 * If a saved token exists it will be returned.
 */
@Slf4j
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public class LazyServiceTokenProvider implements AuthorizationTokenProvider {

    /**
     * Passed as expiresIn by the Artifactory, Mission Control and Tracker providers, so their newly
     * created tokens use this value instead of a finite lifetime.
     */
    static final long EXPIRES_NEVER = 0;
    /**
     * 365 * 30 = 10950 days, which converts to 946,080,000 seconds; the int product stays far
     * below overflow.
     */
    static final long EXPIRES_IN_THIRTY_YEARS = TimeUnit.DAYS.toSeconds(365 * 30);

    protected final JpdBaseUrl jpdBaseUrl;
    protected final ServiceIdSupplier jfmcServiceIdSupplier;
    protected final JpdTokenRepository jpdTokenRepository;
    protected final ServiceRepository serviceRepository;
    protected final Supplier<TokenClient> tokenRestClientSupplier;
    /**
     * The key under which tokens are stored and looked up, and the service whose id is searched in
     * the topology.
     */
    protected final ServiceType serviceType;
    /**
     * Forwarded unchanged to TokenClient.createToken; it is not used when the generic ACCESS token
     * is reused.
     */
    protected final long expiresIn;
    /**
     * Decides whether a stored ACCESS token is generic enough to stand in for a service token.
     */
    protected final JwtTokenScopeChecker jwtTokenScopeChecker;

    /**
     * Defaults the scope check to JwtTokenUtils::hasMcPairingScope; the protected all-args
     * constructor generated by Lombok accepts any other checker.
     */
    LazyServiceTokenProvider(JpdBaseUrl jpdBaseUrl, ServiceIdSupplier jfmcServiceIdSupplier,
                             JpdTokenRepository jpdTokenRepository, ServiceRepository serviceRepository,
                             Supplier<TokenClient> tokenRestClientSupplier, ServiceType serviceType,
                             long expiresIn) {
        this(jpdBaseUrl, jfmcServiceIdSupplier, jpdTokenRepository, serviceRepository, tokenRestClientSupplier,
                serviceType, expiresIn, JwtTokenUtils::hasMcPairingScope);
    }

    @Override
    public Optional<AuthorizationToken> getToken() {
        // The stored token is returned as is, with no expiry or scope check, so it stays in use
        // until it is replaced or cleared in the repository.
        Optional<AuthorizationToken> existingServiceToken = findTokenInDatabase();

        if (existingServiceToken.isPresent()) {
            log.debug("Found token of {} for JPD {}", serviceType, jpdBaseUrl.getRawValue());
            return existingServiceToken;
        }

        String tokenValue = getServiceTokenFromAccess();

        // Null means neither reuse nor creation worked; nothing is saved, so the next call goes
        // through the same lookup again.
        if (tokenValue == null) {
            return Optional.empty();
        }

        AuthorizationToken serviceToken = AuthorizationToken.of(tokenValue);
        // Saving comes before returning, so the next call finds the token in the first step and
        // makes no remote call.
        saveTokenInDatabase(serviceToken);
        return Optional.of(serviceToken);
    }

    protected String getServiceTokenFromAccess() {
        // The generic token is tried first, so no new token is created while a pairing-scoped
        // ACCESS token is stored.
        String genericToken = getMcPairingScopeToken();

        if (genericToken != null) {
            return genericToken;
        }
        return createAuthorizationToken();
    }

    private String getMcPairingScopeToken() {
        // Looks up the ACCESS entry rather than serviceType, because that single generic token is
        // shared by every service type.
        AuthorizationToken token = jpdTokenRepository.findServiceTokenByUrl(jpdBaseUrl, ACCESS).orElse(null);
        if (token != null && jwtTokenScopeChecker.hasMcPairingScope(token.getValue())) {
            log.info("Using generic token for {} of {}", serviceType, jpdBaseUrl.getRawValue());
            return token.getValue();
        }
        return null;
    }

    protected String createAuthorizationToken() {
        Optional<String> optionalServiceId = getServiceId();

        // Without a service id there is no subject for the new token, so the method returns null
        // and makes no remote call.
        if (optionalServiceId.isEmpty()) {
            log.warn("Unable to find {} service id in topology of JPD {}.", serviceType, jpdBaseUrl.getRawValue());
            return null;
        }

        String serviceId = optionalServiceId.get();
        try {
            // The client is fetched from the supplier on every call instead of being kept in a
            // field.
            String tokenValue = tokenRestClientSupplier.get().createToken(getTokenScopes(serviceId), serviceId,
                    expiresIn);
            log.info("Created token for {} of {}", serviceId, jpdBaseUrl.getRawValue());
            return tokenValue;
        } catch (RestException e) {
            log.warn("Failed to obtain token for {} of {}", serviceId, jpdBaseUrl.getRawValue(), e);
        }
        return null;
    }

    protected void saveTokenInDatabase(AuthorizationToken serviceToken) {
        // replaceServiceToken overwrites whatever is stored under this URL and service type.
        jpdTokenRepository.replaceServiceToken(jpdBaseUrl, serviceType, serviceToken);
    }

    protected Optional<AuthorizationToken> findTokenInDatabase() {
        return jpdTokenRepository.findServiceTokenByUrl(jpdBaseUrl, serviceType);
    }

    protected Optional<String> getServiceId() {
        return serviceRepository.findServiceId(jpdBaseUrl, serviceType);
    }

    /**
     * The base version ignores serviceId and always requests the applied-permissions admin scope;
     * subclasses can make it depend on the service.
     */
    protected List<String> getTokenScopes(String serviceId) {
        return List.of(AccessTokenScope.APPLIED_PERMISSIONS_ADMIN.getValue());
    }

}
