/*
 * Uploads a trusted key to Artifactory as an asynchronous JSON POST whose URL is resolved from the
 * configured base URL, the Artifactory service type and a fixed trusted-keys path.
 */
package org.jalrenor.mc.clients.key;

import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.primitives.ServiceType;

@Slf4j
@AllArgsConstructor
public class TrustedKeyClient {

    /**
     * Relative path handed with the Artifactory service type to the URL resolver factory.
     */
    public static final String API_SECURITY_KEYS_TRUSTED = "/api/security/keys/trusted";
    private final JpdBaseUrl jpdBaseUrl;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final RestExecutor restExecutor;

    /**
     * The caller's callback is passed straight into the call and no deserializer is set; the
     * returned future comes directly from the executor.
     */
    public CompletableFuture<Void> uploadKey(TrustedKey trustedKey, RestCallback<Void> callback) {
        return restExecutor.execute(
                RestCall.<Void>builder()
                        .httpMethod(RestCall.Method.POST)
                        .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, API_SECURITY_KEYS_TRUSTED))
                        .contentType("application/json")
                        .body(trustedKey)
                        .callback(callback)
                        .build()
        );
    }
}
