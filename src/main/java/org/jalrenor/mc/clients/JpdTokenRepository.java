package org.jalrenor.mc.clients;

import java.util.List;
import java.util.Optional;

import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.jalrenor.primitives.ServiceType;

/**
 * Stores authorization tokens keyed by JPD base URL and service type.
 */
public interface JpdTokenRepository {

    /**
     * Overwrites any token already stored for the same URL and service type.
     */
    void replaceServiceToken(JpdBaseUrl jpdBaseUrl, ServiceType serviceType, AuthorizationToken authorizationToken);

    Optional<AuthorizationToken> findServiceTokenByUrl(JpdBaseUrl jpdBaseUrl, ServiceType serviceType);

    void clearTokens(JpdBaseUrl jpdBaseUrl);

    /**
     * Removes from the repository the tokens of the given service types for a given {@link JpdBaseUrl}
     * @param jpdBaseUrl Jpd URL
     * @param serviceTypes service types whose tokens are removed
     */
    public void clearTokens(JpdBaseUrl jpdBaseUrl, List<ServiceType> serviceTypes);
}
