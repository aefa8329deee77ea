/*
 * Posts a usage report to the Artifactory usage endpoint of the configured platform base URL
 * through the injected REST executor. It hands back the executor's future and passes the callback
 * along with the call.
 */
package org.jalrenor.mc.clients.usage;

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
public class UsageClient {
    private final JpdBaseUrl jpdBaseUrl;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final RestExecutor callExecutor;

    /**
     * The URL is resolved for each call from the base URL, the ARTIFACTORY service type and the
     * /api/system/usage path, and the report object goes in as the JSON body.
     */
    public CompletableFuture<Void> sendReport(JfmcUsage jfmcUsage, RestCallback<Void> callback) {
        return callExecutor.execute(RestCall.<Void>builder()
                .httpMethod(RestCall.Method.POST)
                .contentType("application/json")
                .restUrlResolver(
                        jpdUrlResolverFactory.create(
                                jpdBaseUrl,
                                ServiceType.ARTIFACTORY,
                                "/api/system/usage"
                        )
                )
                .body(jfmcUsage)
                .callback(callback)
                .build()
        );
    }
}
