/*
 * Parses the local router URL once and passes it into every JpdServiceRestUrlResolver it creates.
 * It also turns a JPD base URL into a gRPC target.
 */
package org.jalrenor.mc.clients;

import java.net.URL;

import org.jalrenor.mc.clients.rest.Urls;
import org.jalrenor.primitives.ServiceType;

public class JpdUrlResolverFactory {

    private final URL resolvedLocalJpdBaseUrl;

    public JpdUrlResolverFactory(String localRouterUrl) {
        this.resolvedLocalJpdBaseUrl = Urls.newUrl(localRouterUrl);
    }

    public JpdServiceRestUrlResolver create(JpdBaseUrl jpdBaseUrl, ServiceType serviceType, String endpoint) {
        return new JpdServiceRestUrlResolver(jpdBaseUrl, serviceType, resolvedLocalJpdBaseUrl, endpoint);
    }

    public JpdServiceRestUrlResolver create(JpdBaseUrl jpdBaseUrl, ServiceType serviceType) {
        return new JpdServiceRestUrlResolver(jpdBaseUrl, serviceType, resolvedLocalJpdBaseUrl, "");
    }

    /**
     * The target is the URL authority, the host plus any port without scheme or path, taken from
     * the router URL for the local JPD and from the raw URL otherwise.
     */
    String toGrpcTarget(JpdBaseUrl jpdBaseUrl) {
        URL result;
        if (jpdBaseUrl.isLocal()) {
            result = resolvedLocalJpdBaseUrl;
        } else {
            result = Urls.newUrl(jpdBaseUrl.getRawValue());
        }
        return result.getAuthority();
    }
}
