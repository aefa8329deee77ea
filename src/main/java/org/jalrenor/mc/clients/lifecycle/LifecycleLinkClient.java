/*
 * Asks Artifactory at the configured base URL for the instance's retention link and reports the
 * storage type and cold-link service id to a callback. getLifecycleLink hands a GET call to the
 * RestExecutor. deserializeResponse turns the body into a LifecycleLinkResponseDto with Jackson
 * and then maps it with LifecycleLinkMapper. A failed call still ends in the caller's onSuccess,
 * as a WARM result, so the code shown here never calls the caller's onError.
 */
package org.jalrenor.mc.clients.lifecycle;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestCallbackAdapter;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.primitives.ServiceType;
import org.mapstruct.factory.Mappers;

@RequiredArgsConstructor
@Slf4j
public class LifecycleLinkClient {
    private static final String ARTIFACT_LIFECYCLE_API = "/api/retention/link";
    private final JpdBaseUrl jpdBaseUrl;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final RestExecutor callExecutor;

    public void getLifecycleLink(final RestCallback<LifecycleLinkResult> callback) {
        callExecutor.execute(RestCall.<LifecycleLinkResult>builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, ARTIFACT_LIFECYCLE_API))
                .deserializer(response -> deserializeResponse(response.getResponseBodyAsStream()))
                .callback(new RestCallbackAdapter<LifecycleLinkResult>() {
                    @Override
                    public void onSuccess(@Nonnull LifecycleLinkResult entity) {
                        callback.onSuccess(entity);
                    }

                    // Errors are not propagated; the instance is reported as WARM instead
                    @Override
                    public void onError(@Nonnull RestException error) {
                        log.debug("Assuming instance WARM due to exception " + error.getMessage(), error);
                        // This fallback result has no serviceId, so callers get null for it, the
                        // same as a WARM response without a cold link.
                        callback.onSuccess(LifecycleLinkResult.builder().storageType(LifecycleLinkResult.StorageType.WARM).build());
                    }
                })
                .build()
        );
    }

    /**
     * Parses with the shared Jackson mapper, then maps: a missing storage_type becomes WARM, and
     * serviceId is taken from retention_cold_link, not from the top-level service_id.
     */
    LifecycleLinkResult deserializeResponse(InputStream responseBodyStream) throws IOException {
        LifecycleLinkResponseDto lifecycleLinkResponse = ObjectMappers.objectMapper().readValue(responseBodyStream, LifecycleLinkResponseDto.class);
        // Mappers.getMapper loads the implementation class, here LifecycleLinkMapperImpl, on every
        // call.
        return Mappers.getMapper(LifecycleLinkMapper.class).map(lifecycleLinkResponse);
    }
}
