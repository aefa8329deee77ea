/*
 * Chooses the authorization token provider for a REST call from the service type of its URL
 * resolver. The constructor builds one provider per supported service type up front, and all of
 * them share the base URL, token repository, service repository and token client supplier. The
 * lookup only reads the resulting fixed map, and service types outside the map fail the lookup.
 */
package org.jalrenor.mc.clients.utils;

import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdServiceRestUrlResolver;
import org.jalrenor.mc.clients.JpdTokenRepository;
import org.jalrenor.mc.clients.ServiceRepository;
import org.jalrenor.mc.clients.rest.AuthorizationTokenProvider;
import org.jalrenor.mc.clients.rest.AuthorizationTokenProviders;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.token.TokenClient;
import org.jalrenor.mc.common.util.JwtTokenUtils;
import org.jalrenor.primitives.ServiceIdSupplier;
import org.jalrenor.primitives.ServiceType;

public final class LazyAuthorizationTokenProviders implements AuthorizationTokenProviders {
    /**
     * Immutable and built once by Map.of, which throws during construction if a key repeats or a
     * value is null.
     */
    private final Map<ServiceType, AuthorizationTokenProvider> providers;

    /**
     * Clock and threshold reach only the tracker provider; the other providers take no time
     * inputs.
     */
    @SuppressWarnings("squid:S107")
    public LazyAuthorizationTokenProviders(
            JpdBaseUrl jpdBaseUrl,
            ServiceIdSupplier jfmcServiceIdSupplier,
            ServiceRepository serviceRepository,
            JpdTokenRepository jpdTokenRepository,
            Supplier<TokenClient> tokenRestClientSupplier,
            Clock clock,
            Duration threshold
    ) {
        // ROUTER maps to NO_AUTH, so its calls get a provider rather than an exception.
        // INSIGHT_SERVER, REPLICATOR and JFCONNECT use the plain service provider with the
        // thirty-year lifetime. The tracker provider alone receives JwtTokenUtils.getExpiration
        // together with the clock and threshold.
        providers = Map.of(
                ServiceType.ARTIFACTORY,
                new LazyArtifactoryTokenProvider(
                        jpdBaseUrl,
                        jfmcServiceIdSupplier,
                        jpdTokenRepository,
                        serviceRepository,
                        tokenRestClientSupplier
                ),
                ServiceType.MISSION_CONTROL,
                new LazyMissionControlTokenProvider(
                        jpdBaseUrl,
                        jfmcServiceIdSupplier,
                        jpdTokenRepository,
                        serviceRepository,
                        tokenRestClientSupplier
                ),
                ServiceType.ACCESS,
                new LazyAccessTokenProvider(jpdBaseUrl, jpdTokenRepository),
                ServiceType.INSIGHT_SERVER,
                new LazyServiceTokenProvider(
                        jpdBaseUrl,
                        jfmcServiceIdSupplier,
                        jpdTokenRepository,
                        serviceRepository,
                        tokenRestClientSupplier,
                        ServiceType.INSIGHT_SERVER,
                        LazyServiceTokenProvider.EXPIRES_IN_THIRTY_YEARS
                ),
                ServiceType.ROUTER,
                AuthorizationTokenProvider.NO_AUTH,
                ServiceType.REPLICATOR,
                new LazyServiceTokenProvider(
                        jpdBaseUrl,
                        jfmcServiceIdSupplier,
                        jpdTokenRepository,
                        serviceRepository,
                        tokenRestClientSupplier,
                        ServiceType.REPLICATOR,
                        LazyServiceTokenProvider.EXPIRES_IN_THIRTY_YEARS
                ),
                ServiceType.JFCONNECT,
                new LazyServiceTokenProvider(
                        jpdBaseUrl,
                        jfmcServiceIdSupplier,
                        jpdTokenRepository,
                        serviceRepository,
                        tokenRestClientSupplier,
                        ServiceType.JFCONNECT,
                        LazyServiceTokenProvider.EXPIRES_IN_THIRTY_YEARS
                ),
                ServiceType.TRACKER,
                new LazyTrackerTokenProvider(
                        jpdBaseUrl,
                        jfmcServiceIdSupplier,
                        jpdTokenRepository,
                        serviceRepository,
                        tokenRestClientSupplier,
                        JwtTokenUtils::getExpiration,
                        clock,
                        threshold
                )
        );
    }

    @Override
    public AuthorizationTokenProvider getAuthorizationTokenProvider(@Nonnull RestCall<?> restCall) {
        // The cast assumes every call routed here uses a JpdServiceRestUrlResolver; any other
        // resolver type throws ClassCastException.
        final JpdServiceRestUrlResolver restUrlResolver = (JpdServiceRestUrlResolver) restCall.getRestUrlResolver();
        ServiceType serviceType = restUrlResolver.getServiceType();
        // A null service type throws NullPointerException at this lookup, since Map.of maps reject
        // null keys.
        AuthorizationTokenProvider provider = providers.get(serviceType);

        // A type with no entry, meaning any type outside the eight listed keys, ends the call with
        // IllegalArgumentException.
        if (provider == null) {
            throw new IllegalArgumentException("No authorization provider for service of type " + serviceType);
        }

        return provider;
    }
}
