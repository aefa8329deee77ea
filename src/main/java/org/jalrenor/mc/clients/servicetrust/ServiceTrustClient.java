/*
 * Wraps a service's trust-pairing endpoints as asynchronous REST calls: listing pairings for a use
 * case, creating a pairing from a token, and removing one by base URL. Each method asks the
 * resolver factory for a URL built from the shared base URL, the target service type and a path
 * suffix. It then hands a built RestCall, with the caller's callback inside it, to the executor
 * and returns the executor's future. Only the listing call sets a deserializer. The pairing and
 * unpairing calls send JSON bodies and are typed Void.
 */
package org.jalrenor.mc.clients.servicetrust;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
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

import static java.lang.String.format;

@Slf4j
@AllArgsConstructor
public class ServiceTrustClient {
    /**
     * Format pattern for the listing path, with the use case filling %s, so "build" gives
     * /api/v1/service_trust/pairings/build. Pair and unpair use the singular "pairing" path
     * instead.
     */
    public static final String SERVICE_TRUST_PAIRING_URL_SUFFIX = "/api/v1/service_trust/pairings/%s";

    private final JpdBaseUrl jpdBaseUrl;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final RestExecutor restExecutor;


    /**
     * Issues a GET for the use case's pairings on the given service. The body is parsed by
     * deserializePairingResponse into a list, which is the future's value.
     */
    public CompletableFuture<List<PairingResponse>> getPairings(
            ServiceType serviceType,
            String usecase,
            RestCallback<List<PairingResponse>> callback
    ) {
        return restExecutor.execute(
                RestCall.<List<PairingResponse>>builder()
                        .httpMethod(RestCall.Method.GET)
                        .restUrlResolver(
                                jpdUrlResolverFactory.create(
                                        jpdBaseUrl,
                                        serviceType,
                                        format(SERVICE_TRUST_PAIRING_URL_SUFFIX, usecase)
                                )
                        )
                        .deserializer(response -> deserializePairingResponse(response.getResponseBodyAsStream()))
                        .callback(callback)
                        .build()
        );
    }

    /**
     * Issues a PUT to /api/v1/service_trust/pairing/{useCase} on the source service, with the use
     * case appended as given. The JSON body {"pairing_token": ...} comes from PairingTokenRequest.
     */
    public CompletableFuture<Void> doPair(ServiceType sourceServiceType,
                                          String useCase,
                                          String pairingToken,
                                          RestCallback<Void> callback) {
        return restExecutor.execute(
                RestCall.<Void>builder()
                        .httpMethod(RestCall.Method.PUT)
                        .contentType("application/json")
                        .restUrlResolver(
                                jpdUrlResolverFactory.create(
                                        jpdBaseUrl,
                                        sourceServiceType,
                                        "/api/v1/service_trust/pairing/" + useCase
                                )
                        )
                        .body(
                                PairingTokenRequest.builder()
                                        .pairingToken(pairingToken)
                                        .build()
                        )
                        .callback(callback)
                        .build()
        );
    }

    /**
     * Issues a DELETE on the same singular pairing path, with a JSON body {"base_url": ...} naming
     * the pairing to remove.
     */
    public CompletableFuture<Void> unpairJpd(
            ServiceType serviceType,
            String useCase,
            String baseUrl,
            RestCallback<Void> callback
    ) {
        return restExecutor.execute(
                RestCall.<Void>builder()
                        .httpMethod(RestCall.Method.DELETE)
                        .contentType("application/json")
                        .restUrlResolver(
                                jpdUrlResolverFactory.create(
                                        jpdBaseUrl,
                                        serviceType,
                                        "/api/v1/service_trust/pairing/" + useCase
                                )
                        )
                        .body(UnpairJpdRequest.builder().baseUrl(baseUrl).build())
                        .callback(callback)
                        .build()
        );
    }

    /**
     * Reads the whole body as a JSON array of PairingResponse. The diamond TypeReference takes
     * List<PairingResponse> from the return type, keeping the element type that a plain class
     * literal would lose. Malformed JSON surfaces as an IOException.
     */
    private List<PairingResponse> deserializePairingResponse(InputStream responseBodyStream) throws IOException {
        ObjectMapper objectMapper = ObjectMappers.objectMapper();
        return objectMapper.readValue(responseBodyStream, new TypeReference<>() {
        });

    }

}
