/*
 * Fetches the Artifactory edge status endpoint through the shared REST executor and returns the
 * response body as bytes wrapped in EdgeStatus. get builds a URL resolver for the configured base
 * URL. It then passes the executor a GET call that carries deserializeResponse as its body parser
 * along with the caller's callback. The body is never mapped to fields; it is only checked to be
 * parseable JSON.
 */
package org.jalrenor.mc.clients.edgestatus;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdServiceRestUrlResolver;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.common.util.IOUtils;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.primitives.ServiceType;

/**
 * Retrieve the JSON response from the /api/system/edge/status endpoint via internal RestClient
 */
@Slf4j
@RequiredArgsConstructor
public class EdgeStatusClient {

    private final JpdBaseUrl jpdBaseUrl;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final RestExecutor callExecutor;

    /**
     * Retrieve and deserialize JSON response into EdgeStatus class
     * @return CompletableFuture of EdgeStatus (wrapper around the bytes)
     */
    public CompletableFuture<EdgeStatus> get(RestCallback<EdgeStatus> callback) {
        JpdServiceRestUrlResolver resolver = jpdUrlResolverFactory.create(
                jpdBaseUrl,
                ServiceType.ARTIFACTORY,
                "/api/system/edge/status");

        return callExecutor.execute(
                RestCall.builder()
                        .httpMethod(RestCall.Method.GET)
                        .restUrlResolver(resolver)
                        .deserializer(this::deserializeResponse)
                        .callback(callback)
                        .build());
    }

    private EdgeStatus deserializeResponse(RestCallResponse response) throws IOException {
        // The body is read fully into memory so that the same bytes can be validated and then
        // returned unchanged. The readTree call below throws IOException on malformed JSON, and
        // the tree it parses is discarded.
        byte[] bytes = IOUtils.readBytes(response.getResponseBodyAsStream());

        // check valid JSON
        ObjectMappers.objectMapper().readTree(bytes);

        return new EdgeStatus(bytes);
    }

}
