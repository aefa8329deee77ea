/*
 * Mission control variant of the service token provider. It pins the service type to
 * MISSION_CONTROL and the lifetime to EXPIRES_NEVER, and it overrides getServiceId to take the ID
 * straight from the inherited service ID supplier.
 */
package org.jalrenor.mc.clients.utils;

import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdTokenRepository;
import org.jalrenor.mc.clients.ServiceRepository;
import org.jalrenor.mc.clients.token.TokenClient;
import org.jalrenor.primitives.ServiceIdSupplier;
import org.jalrenor.primitives.ServiceType;

@Slf4j
public class LazyMissionControlTokenProvider extends LazyServiceTokenProvider {

    /**
     * Package-private; LazyAuthorizationTokenProviders builds it.
     */
    LazyMissionControlTokenProvider(
            JpdBaseUrl jpdBaseUrl,
            ServiceIdSupplier jfmcServiceIdSupplier,
            JpdTokenRepository jpdTokenRepository,
            ServiceRepository serviceRepository,
            Supplier<TokenClient> tokenRestClientSupplier
    ) {
        // EXPIRES_NEVER is passed, as for Artifactory, not the thirty-year value.
        super(
                jpdBaseUrl,
                jfmcServiceIdSupplier,
                jpdTokenRepository,
                serviceRepository,
                tokenRestClientSupplier,
                ServiceType.MISSION_CONTROL,
                EXPIRES_NEVER
        );
    }

    /**
     * The result is always present, holding the supplier's ID as rendered by getFormattedString;
     * Optional.of throws NullPointerException if that string is null.
     */
    @Override
    protected Optional<String> getServiceId() {
        return Optional.of(jfmcServiceIdSupplier.get().getFormattedString());
    }
}
