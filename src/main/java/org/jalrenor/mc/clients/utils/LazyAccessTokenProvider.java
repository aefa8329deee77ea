/*
 * Supplies the Access service token by reading the one stored for the fixed base URL from the
 * token repository on every call. It requests no token itself, so when nothing is stored the
 * result is an empty Optional.
 */
package org.jalrenor.mc.clients.utils;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdTokenRepository;
import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.jalrenor.mc.clients.rest.AuthorizationTokenProvider;
import org.jalrenor.primitives.ServiceType;

@AllArgsConstructor
public class LazyAccessTokenProvider implements AuthorizationTokenProvider {
    private final JpdBaseUrl jpdBaseUrl;
    private final JpdTokenRepository jpdTokenRepository;

    @Override
    public Optional<AuthorizationToken> getToken() {
        return jpdTokenRepository.findServiceTokenByUrl(jpdBaseUrl, ServiceType.ACCESS);
    }
}
