/*
 * Fetches the entitlement list from the JFConnect service and reduces it to the set of entitlement
 * names. getEntitlements resolves the endpoint URL against the configured base URL. It then
 * submits a GET call to the REST executor with deserializeResponse as the body parser, and the
 * caller's callback is attached to the same call.
 */
package org.jalrenor.mc.clients.entitlement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.IOUtils;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdServiceRestUrlResolver;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.primitives.ServiceType;

public class EntitlementClient {

    /**
     * Path appended to the resolved JFConnect base URL; it is package-visible, unlike the other
     * fields.
     */
    static final String ENTITLEMENTS_ENDPOINT = "/api/v1/entitlements";
    private static final ObjectMapper OBJECT_MAPPER = ObjectMappers.objectMapper();
    private final JpdBaseUrl jpdBaseUrl;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final RestExecutor restExecutor;

    public EntitlementClient(JpdBaseUrl jpdBaseUrl, JpdUrlResolverFactory jpdUrlResolverFactory, RestExecutor restExecutor) {
        this.jpdBaseUrl = jpdBaseUrl;
        this.jpdUrlResolverFactory = jpdUrlResolverFactory;
        this.restExecutor = restExecutor;
    }

    public CompletableFuture<Set<String>> getEntitlements(RestCallback<Set<String>> callback) {
        JpdServiceRestUrlResolver resolver =
                jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.JFCONNECT, ENTITLEMENTS_ENDPOINT);

        return restExecutor.execute(
                RestCall.builder()
                        .httpMethod(RestCall.Method.GET)
                        .restUrlResolver(resolver)
                        .deserializer(this::deserializeResponse)
                        .callback(callback)
                        .build());
    }

    /**
     * Expects a top-level "entitlements" array whose elements each carry an "entitlement_name"
     * field. Names are collected into a HashSet, so duplicates collapse and order is lost. For
     * example, [{"entitlement_name":"a"},{"entitlement_name":"a"},{"entitlement_name":"b"}] yields
     * {"a","b"}.
     */
    private Set<String> deserializeResponse(RestCallResponse restCallResponse) throws IOException {
        // The whole body is decoded as UTF-8 text before it is parsed.
        String rawBody = IOUtils.toString(restCallResponse.getResponseBodyAsStream(), StandardCharsets.UTF_8);
        JsonNode jsonNode = OBJECT_MAPPER.readTree(rawBody);
        HashSet<String> entitlementNames = new HashSet<>();
        jsonNode.get("entitlements").forEach(entitlement -> entitlementNames.add(entitlement.get("entitlement_name").asText()));
        return entitlementNames;
    }
}
