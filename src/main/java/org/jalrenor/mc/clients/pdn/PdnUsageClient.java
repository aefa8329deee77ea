/*
 * Fetches a PDN usage report from a JPD service over REST and turns the JSON reply into a
 * PdnUsageReport. Each call to get builds a new URL resolver from the base URL and the
 * constructor's service type. It then hands a GET call to the shared RestExecutor, whose future
 * and callback receive the parsed report.
 */
package org.jalrenor.mc.clients.pdn;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdServiceRestUrlResolver;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.primitives.ServiceType;

@Slf4j
@AllArgsConstructor
public final class PdnUsageClient {
    private final JpdBaseUrl jpdBaseUrl;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final RestExecutor callExecutor;
    private final ServiceType serviceType;

    public CompletableFuture<PdnUsageReport> get(RestCallback<PdnUsageReport> callback) {
        // The service type comes from the constructor, so one instance always targets the same
        // service; only this path is fixed.
        JpdServiceRestUrlResolver resolver = jpdUrlResolverFactory.create(jpdBaseUrl, serviceType, "/api/v3/pdn/tracker/usage");
        return callExecutor.execute(RestCall.builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(resolver)
                .deserializer(this::deserializeResponse)
                .callback(callback)
                .build()
        );
    }

    /**
     * Serves as the call's deserializer: it reads the body stream with the shared mapper, and any
     * IOException from parsing propagates to whoever invokes it.
     */
    private PdnUsageReport deserializeResponse(RestCallResponse response) throws IOException {
        ObjectMapper objectMapper = ObjectMappers.objectMapper();
        return objectMapper.readValue(response.getResponseBodyAsStream(), PdnUsageReport.class);
    }
}
