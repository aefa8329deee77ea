/*
 * Fetches storage usage from the Artifactory service asynchronously and reduces the JSON answer to
 * a single used-space string. getStorageInfo builds a GET call on the storage info path and passes
 * it to the executor. Its deserializer feeds the response body stream to deserializeResponse.
 */
package org.jalrenor.mc.clients.storage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.primitives.ServiceType;

@Slf4j
@AllArgsConstructor
public class StorageClient {
    private final JpdBaseUrl jpdBaseUrl;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final RestExecutor callExecutor;
    private static final String STORAGE_INFO_API = "/api/storageinfo";


    public CompletableFuture<StorageInfo> getStorageInfo(RestCallback<StorageInfo> callback) {
        return callExecutor.execute(
                RestCall.<StorageInfo>builder()
                        .httpMethod(RestCall.Method.GET)
                        .restUrlResolver(
                                jpdUrlResolverFactory.create(
                                        jpdBaseUrl,
                                        ServiceType.ARTIFACTORY,
                                        STORAGE_INFO_API
                                )
                        )
                        .deserializer(response -> deserializeResponse(response.getResponseBodyAsStream()))
                        .callback(callback)
                        .build()
        );
    }

    /**
     * Prefers fileStoreSummary.usedSpace and falls back to binariesSummary.artifactsSize. If
     * neither holds a JSON string, usedSpace is left null in the result.
     */
    StorageInfo deserializeResponse(InputStream responseBodyStream) throws IOException {
        ObjectMapper objectMapper = ObjectMappers.objectMapper();
        StorageInfo.StorageInfoBuilder responseBuilder = StorageInfo.builder();
        // Try-with-resources closes the body stream once reading ends, whether parsing succeeds or
        // throws.
        try (InputStream stream = responseBodyStream) {
            JsonNode jsonMap = objectMapper.readTree(responseBodyStream);
            // path() never returns null, so a missing key gives a MissingNode whose textValue() is
            // null instead of throwing. A numeric value also yields null.
            String usedSpace = jsonMap.path("fileStoreSummary").path("usedSpace").textValue();
            // For example, {"binariesSummary":{"artifactsSize":"1.2 GB"}} has no fileStoreSummary,
            // so usedSpace becomes "1.2 GB".
            if (Objects.isNull(usedSpace)) {
                usedSpace = jsonMap.path("binariesSummary").path("artifactsSize").textValue();
            }
            responseBuilder.usedSpace(usedSpace);
        }
        return responseBuilder.build();

    }

}
