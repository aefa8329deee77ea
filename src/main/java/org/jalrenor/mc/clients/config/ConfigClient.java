/*
 * Reads platform configuration from the ARTIFACTORY service over REST: a custom base URL, security
 * flags and whether the instance is SaaS. Each public method builds a GET RestCall whose URL
 * resolver is created from the shared jpdBaseUrl and hands it to the RestExecutor, returning the
 * executor's future. A private deserializer turns each JSON body into the result. Only getSaas
 * post-processes that future, mapping a 404 to an empty Optional instead of a failure.
 */
package org.jalrenor.mc.clients.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdClientPatches;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.UnreachableException;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.mc.common.util.StringUtils;
import org.jalrenor.primitives.ServiceType;

@Slf4j
@RequiredArgsConstructor
public class ConfigClient {

    private static final ObjectMapper OBJECT_MAPPER = ObjectMappers.objectMapper();

    private final JpdBaseUrl jpdBaseUrl;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final RestExecutor callExecutor;

    /**
     * Endpoint paths are resolved against the service root; the saas and baseUrl endpoints share
     * this prefix.
     */
    static final String PLATFORM_CONFIG_ENDPOINT = "/api/system/configuration/platform/";
    static final String CONFIG_SAAS_ENDPOINT = PLATFORM_CONFIG_ENDPOINT + "saas";
    static final String CONFIG_BASEURL_ENDPOINT = PLATFORM_CONFIG_ENDPOINT + "baseUrl";

    /**
     * Returns {@code base_url} configuration property patched the same way as {@link JpdBaseUrl}
     */
    public CompletableFuture<URL> getCustomBaseUrl(RestCallback<URL> callback) {
        // The URL delivered to the callback is already patched by deserializeBaseUrl, not the raw
        // property text.
        return callExecutor.execute(RestCall.<URL>builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, CONFIG_BASEURL_ENDPOINT))
                .deserializer(this::deserializeBaseUrl)
                .callback(callback)
                .build());
    }

    /**
     * An absent or blank base_url falls back to passing null, so the patch helper derives the URL
     * from jpdBaseUrl alone; for example {} and {"base_url":" "} take the same path.
     */
    private URL deserializeBaseUrl(RestCallResponse response) throws IOException {
        String jsonPropertyName = "base_url";
        JsonNode jsonNode = OBJECT_MAPPER.readTree(response.getResponseBodyAsStream());
        if (jsonNode.has(jsonPropertyName)) {
            String value = jsonNode.get(jsonPropertyName).asText();
            if (!StringUtils.isBlank(value)) {
                return JpdClientPatches.getPatchedCustomJpdUrl(value, jpdBaseUrl);
            }
        }
        return JpdClientPatches.getPatchedCustomJpdUrl(null, jpdBaseUrl);
    }

    /**
     * Returns security configuration flags of the platform
     */
    public CompletableFuture<Map<String, Boolean>> getPlatformSecurityFlags(RestCallback<Map<String, Boolean>> callback) {
        return callExecutor.execute(RestCall.<Map<String, Boolean>>builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, "/api/system/configuration/platform/security"))
                .deserializer(this::deserializePlatformSecurityFlags)
                .callback(callback)
                .build());
    }

    /**
     * Only hide_unauthorized_resources is read. Boolean.valueOf yields true only for "true"
     * ignoring case, so "yes" maps to false, while an absent or blank value throws
     * IllegalArgumentException out of deserialization.
     */
    private Map<String, Boolean> deserializePlatformSecurityFlags(RestCallResponse response) throws IOException {
        JsonNode jsonNode = OBJECT_MAPPER.readTree(response.getResponseBodyAsStream());
        if (jsonNode.has("hide_unauthorized_resources")) {
            String value = jsonNode.get("hide_unauthorized_resources").asText();
            if (StringUtils.isNotBlank(value)) {
                return Map.of("hide_unauthorized_resources", Boolean.valueOf(value));
            }
        }
        throw new IllegalArgumentException(String.format("Could not find '%s' security flag", "hide_unauthorized_resources"));
    }

    /**
     * Checks if current JPD instance is saas.
     * <p/>
     * Note: it will return empty result when the endpoint is not found (404)!
     */
    public CompletableFuture<Optional<Boolean>> getSaas() {
        // Unlike the other calls, no callback is set; callers consume the future directly.
        return callExecutor.execute(RestCall.<Optional<Boolean>>builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, CONFIG_SAAS_ENDPOINT))
                .deserializer(this::deserializeSaasResponse)
                .build())
                // If get config/saas endpoint returns 404 we want to allow MC to work with that.
                .exceptionally(throwable -> {
                    // The failure may arrive wrapped in a CompletionException, so it is unwrapped
                    // once before its real type is checked.
                    if (throwable instanceof CompletionException) {
                        throwable = throwable.getCause();
                    }
                    // Only a 404 is treated as not SaaS and yields an empty Optional. Other
                    // runtime failures are rethrown unchanged, and checked ones are wrapped in
                    // UnrecoverableClientException because the exceptionally function cannot throw
                    // checked exceptions.
                    if (throwable instanceof UnreachableException && ((UnreachableException) throwable).is404()) {
                        log.debug("Couldn't find saas config endpoint (404), consider not saas", throwable);
                        return Optional.empty();
                    } else if (throwable instanceof RuntimeException) {
                        throw (RuntimeException) throwable;
                    } else {
                        throw new UnrecoverableClientException(throwable);
                    }
                });
    }

    private Optional<Boolean> deserializeSaasResponse(RestCallResponse restCallResponse) throws IOException {
        JsonNode jsonNode = OBJECT_MAPPER.readTree(restCallResponse.getResponseBodyAsStream());
        if (jsonNode.has("saas")) {
            // booleanValue returns false for any non-boolean node, so a body of {"saas":"true"}
            // with a string value yields Optional.of(false).
            return Optional.of(jsonNode.get("saas").booleanValue());
        } else {
            // A reachable endpoint whose body lacks the saas field is a hard error, unlike a 404.
            throw new UnrecoverableClientException("Saas response doesn't have expected format");
        }
    }
}
