/*
 * Builds the URL of a service endpoint on a JPD each time a REST call asks for it. It uses the
 * pre-resolved router URL for the local JPD, a legacy URL layout for legacy JPDs, and the standard
 * layout otherwise.
 */
package org.jalrenor.mc.clients;

import java.net.URL;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.clients.rest.RestUrlResolver;
import org.jalrenor.mc.clients.rest.Urls;
import org.jalrenor.primitives.ServiceType;

@RequiredArgsConstructor
public class JpdServiceRestUrlResolver implements RestUrlResolver {

    private final JpdBaseUrl jpdBaseUrl;
    @Getter
    private final ServiceType serviceType;
    private final URL resolvedLocalJpdBaseUrl;
    private final String endpoint;

    @Override
    public URL getURL() {
        return toUrl();
    }

    /**
     * The raw URL is parsed again on each call, and the local check comes first, so a local URL
     * never reaches the legacy branch.
     */
    private URL toUrl() {
        if (jpdBaseUrl.isLocal()) {
            return Urls.restServiceUrl(resolvedLocalJpdBaseUrl, serviceType, endpoint);
        }
        String url = jpdBaseUrl.getRawValue();
        if (jpdBaseUrl.isLegacy()) {
            return Urls.restLegacyServiceUrl(Urls.newUrl(url), serviceType, endpoint);
        }
        return Urls.restServiceUrl(Urls.newUrl(url), serviceType, endpoint);
    }
}
