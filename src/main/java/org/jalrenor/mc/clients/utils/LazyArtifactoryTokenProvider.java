/*
 * Artifactory variant of the service token provider. It fixes the service type to ARTIFACTORY and
 * the lifetime to EXPIRES_NEVER, and swaps in the Artifactory scope list while every other step
 * stays with the base class.
 */
package org.jalrenor.mc.clients.utils;

import java.util.List;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdTokenRepository;
import org.jalrenor.mc.clients.ServiceRepository;
import org.jalrenor.mc.clients.token.TokenClient;
import org.jalrenor.primitives.ServiceIdSupplier;
import org.jalrenor.primitives.ServiceType;

@Slf4j
public class LazyArtifactoryTokenProvider extends LazyServiceTokenProvider {

    /**
     * Package-private, so instances are created inside this package, as
     * LazyAuthorizationTokenProviders does.
     */
    LazyArtifactoryTokenProvider(
            JpdBaseUrl jpdBaseUrl,
            ServiceIdSupplier jfmcServiceIdSupplier,
            JpdTokenRepository jpdTokenRepository,
            ServiceRepository serviceRepository,
            Supplier<TokenClient> tokenRestClientSupplier
    ) {
        // EXPIRES_NEVER matches ArtifactoryTokenUtils.getExpiresIn and differs from the
        // thirty-year value other services use; keep the two in step.
        super(
                jpdBaseUrl,
                jfmcServiceIdSupplier,
                jpdTokenRepository,
                serviceRepository,
                tokenRestClientSupplier,
                ServiceType.ARTIFACTORY,
                EXPIRES_NEVER
        );
    }

    /**
     * Scopes come from ArtifactoryTokenUtils, so both places ask for serviceId:admin plus api:*.
     */
    @Override
    protected List<String> getTokenScopes(String serviceId) {
        return ArtifactoryTokenUtils.getScopes(serviceId);
    }
}
