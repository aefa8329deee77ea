/*
 * Reads and deploys licenses through the Artifactory REST API of a JPD. Reading is a chain of
 * futures. A GET of /api/system/licenses is parsed as either a cluster set or a single license,
 * and null licenses are dropped. If exactly one license remains without a hash, a second GET of
 * /api/system/version supplies its hash and type. The caller's callback sees errors from either
 * call, but success is only reported with the final list. Deploying posts the keys as a list of
 * LicenseKeyDto, either asynchronously or blocking for up to asyncTimeoutMillis.
 */
package org.jalrenor.mc.clients.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.clients.utils.ExceptionMapper;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.mc.common.util.StringUtils;
import org.jalrenor.mc.license.util.LicenseUtils;
import org.jalrenor.primitives.ServiceType;

@Slf4j
@AllArgsConstructor
public class LicenseClient {
    private static final String API_SYSTEM_LICENSES = "/api/system/licenses";
    private static final String API_SYSTEM_VERSION = "/api/system/version";

    private static final ObjectMapper OBJECT_MAPPER = ObjectMappers.objectMapper();

    private final JpdBaseUrl jpdBaseUrl;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final RestExecutor callExecutor;
    /**
     * Upper bound, in milliseconds, that the blocking deploy waits for the asynchronous call.
     */
    private final int asyncTimeoutMillis;

    /**
     * Reads the current JPD cluster licenses and returns them in a list.
     *
     * @param callback response callback
     * @return a future of a list of License objects
     * @implNote
     * Null licenses are left out of the returned list.
     * When a single license is returned without a license hash, its hash and type are read from /api/system/version.
     */
    public CompletableFuture<List<License>> getLicenses(RestCallback<List<License>> callback) {
        // The callback given to this first call forwards only errors and merely logs success,
        // because the list may still need a hash before the caller hears of it.
        CompletableFuture<List<License>> rawLicenses = getRawLicenses(callback);

        // If the first call fails, this step is skipped and the returned future fails with it.
        return rawLicenses.thenCompose(licenses -> {
            log.debug("Get raw licenses returned {} license(s)", licenses.size());
            log.trace("Get raw licenses returned {}", licenses);
            if (isSingleNodeLicenseWithoutLicenseHash(licenses)) {
                log.debug("Need to fetch license hash and type from system/version...");
                // The caller's callback is handed to the version call, whose deserializer yields
                // the completed single-element list.
                return addLicenseHashFromVersion(licenses.get(0), callback);
            } else {
                log.debug("Finished successfully");
                callback.onSuccess(licenses);
                return CompletableFuture.completedFuture(licenses);
            }
         });
    }

    private boolean isSingleNodeLicenseWithoutLicenseHash(List<License> licenses) {
        // Example: one license with an empty hash matches. Two licenses without hashes do not
        // match, nor does an empty list, so multi-license results are never enriched.
        return licenses.size() == 1 && StringUtils.isEmpty(licenses.get(0).getLicenseHash());
    }

    private CompletableFuture<List<License>> getRawLicenses(RestCallback<List<License>> callback) {
        return callExecutor.execute(
                RestCall.<List<License>>builder()
                        .httpMethod(RestCall.Method.GET)
                        .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, API_SYSTEM_LICENSES))
                        .deserializer(this::deserializeLicenseResponse)
                        .callback(
                                RestCallbacks.delegate(
                                    entity -> log.debug("Get raw licenses finished successfully"),
                                    callback::onError
                                )
                        )
                        .build()
        );
    }

    /**
     * Example: a body with a top-level licenses field is read as a LicenseSetJson; any other body
     * is read as one LicenseJson.
     */
    private List<License> deserializeLicenseResponse(RestCallResponse response) throws IOException {
        String rawBody = IOUtils.toString(response.getResponseBodyAsStream(), StandardCharsets.UTF_8);
        JsonNode jsonNode = OBJECT_MAPPER.readTree(rawBody);
        List<LicenseSetJson.LicenseJson> rawLicenses = new ArrayList<>();

        if (jsonNode.has("licenses")) {
            LicenseSetJson clusterLicenses = OBJECT_MAPPER.readValue(rawBody, LicenseSetJson.class);
            rawLicenses.addAll(clusterLicenses.getLicenses());
        } else {
            LicenseSetJson.LicenseJson license = OBJECT_MAPPER.readValue(rawBody, LicenseSetJson.LicenseJson.class);
            // A lone license with an empty node ID is given the node ID single.
            if (StringUtils.isEmpty(license.getNodeId())) {
                license.setNodeId("single");
            }
            rawLicenses.add(license);
        }

        // Filtering is done on the JSON values before mapping. LicenseUtils decides what counts as
        // a null license from the valid-through date, licensee and type. If all are dropped, the
        // list is empty and getLicenses returns it without the version call.
        List<LicenseSetJson.LicenseJson> nonNullLicenses = rawLicenses.stream()
                .filter(this::isNotNullLicense)
                .collect(Collectors.toList());

        return LicenseMapper.INSTANCE.map(nonNullLicenses);
    }

    /**
     * The deserializer changes rawLicense through its package-private setters instead of building
     * a copy.
     */
    private CompletableFuture<List<License>> addLicenseHashFromVersion(License rawLicense, RestCallback<List<License>> callback) {
        return callExecutor.execute(
                RestCall.<List<License>>builder()
                        .httpMethod(RestCall.Method.GET)
                        .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, API_SYSTEM_VERSION))
                        .deserializer(response -> updateLicenseHashAndType(response, rawLicense))
                        .callback(callback)
                        .build()
        );
    }

    private List<License> updateLicenseHashAndType(RestCallResponse response, License rawLicense) throws IOException {
        String rawBody = IOUtils.toString(response.getResponseBodyAsStream(), StandardCharsets.UTF_8);
        JsonNode jsonNode = OBJECT_MAPPER.readTree(rawBody);
        // Without a license field, the license is returned unchanged and its hash stays missing.
        if (jsonNode.has("license")) {
            // The value is a hash with a type suffix; LicenseMapper splits it into the bare hash
            // and the parsed type.
            String licenseHashWithTypeSuffix = jsonNode.get("license").asText();
            rawLicense.setLicenseHash(LicenseMapper.INSTANCE.licenseHash(licenseHashWithTypeSuffix));
            rawLicense.setType(LicenseMapper.INSTANCE.licenseType(licenseHashWithTypeSuffix));
        }
        return List.of(rawLicense);
    }

    private boolean isNotNullLicense(LicenseSetJson.LicenseJson license) {
        return !LicenseUtils.isNullLicense(license.getValidThrough(), license.getLicensedTo(), license.getType());
    }


    /**
     * Deploy new (multiple) license keys to JPD
     * @param licenseKeys license keys to deploy
     * @implNote
     * Call JPD to add new license key (POST /api/system/licenses)
     */
    public void deploy(Collection<String> licenseKeys) {
        // Blocks the calling thread on the asynchronous deploy. With the noop callback, the
        // outcome is reported only through this method's exceptions and logs.
        try {
            deployAsync(licenseKeys, RestCallbacks.<Void>noop())
                    .get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);

        } catch (InterruptedException e) {
            log.warn("Call to deploy license interrupted: {}", e.getMessage(), e);
            // The interrupt flag is restored so callers up the stack can see it; this method then
            // returns without throwing.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            log.trace("Got exception, cause is rethrown", e);
            // ExecutionException wraps the real failure; ExceptionMapper turns it into the
            // unchecked exception that is thrown.
            throw ExceptionMapper.mapException(e);
        } catch (TimeoutException e) {
            // A deploy that does not finish within asyncTimeoutMillis is reported as an
            // UnrecoverableClientException.
            throw new UnrecoverableClientException(e);
        }
    }


    public CompletableFuture<Void> deployAsync(Collection<String> licenseKeys, RestCallback<Void> callback) {
        RestCall<Void> restCall = deployLicenseRestCallBuilder(licenseKeys, callback).build();
        return callExecutor.execute(restCall);
    }

    /**
     * Each key is wrapped in its own LicenseKeyDto, so the body is a list of objects, each holding
     * one licenseKey, in the collection's iteration order.
     */
    private List<LicenseKeyDto> toDto(Collection<String> licenseKeys) {
        return licenseKeys.stream().map(LicenseKeyDto::new).collect(Collectors.toList());
    }


    private RestCall.RestCallBuilder<Void> deployLicenseRestCallBuilder(Collection<String> licenseKeys, RestCallback<Void> callback) {
        return RestCall.<Void>builder()
                .httpMethod(RestCall.Method.POST)
                .contentType("application/json")
                .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, API_SYSTEM_LICENSES))
                .body(toDto(licenseKeys))
                .callback(new LicenseRestCallback(licenseKeys, callback));
    }

    /**
     * Non-static so the success log can name jpdBaseUrl. On success it logs the key count before
     * forwarding; errors are forwarded unchanged.
     */
    @RequiredArgsConstructor
    private class LicenseRestCallback implements RestCallback<Void> {
        private final Collection<String> licenseKeys;
        private final RestCallback<Void> delegate;

        @Override
        public void onSuccess(Void entity) {
            log.info("Successfully deployed {} license(s) to JPD {}", licenseKeys.size(), jpdBaseUrl);
            delegate.onSuccess(entity);
        }

        @Override
        public void onError(RestException error) {
            delegate.onError(error);
        }
    }

}
