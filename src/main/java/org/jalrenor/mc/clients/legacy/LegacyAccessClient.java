/*
 * Fetches the Access service id from a legacy deployment's /api/v1/system/service endpoint, either
 * as a future or by blocking up to a configured timeout, optionally with basic-auth credentials.
 * All variants share one request builder, so method, URL, deserializer and logging callback stay
 * identical, and the blocking variants turn interruption, execution failure and timeout into
 * unchecked exceptions.
 */
package org.jalrenor.mc.clients.legacy;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.DefaultBasicAuthProvider;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.clients.utils.ExceptionMapper;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceType;

@Slf4j
public class LegacyAccessClient {
    private final RestExecutor restExecutor;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final JpdBaseUrl jpdBaseUrl;
    /**
     * Upper bound in milliseconds for each blocking wait on a future; it limits how long the
     * calling thread waits, not the request itself.
     */
    private final int asyncTimeoutMillis;

    public LegacyAccessClient(RestExecutor restExecutor, JpdUrlResolverFactory jpdUrlResolverFactory,
                              JpdBaseUrl jpdBaseUrl, int asyncTimeoutMillis) {
        this.restExecutor = restExecutor;
        this.jpdUrlResolverFactory = jpdUrlResolverFactory;
        this.jpdBaseUrl = jpdBaseUrl;
        this.asyncTimeoutMillis = asyncTimeoutMillis;
    }

    public CompletableFuture<ServiceId> getServiceId() {
        return restExecutor.execute(initGetServiceIdRequestBuilder().build());
    }

    /**
     * Adds basic auth to the shared builder before building, so the credentials apply only to this
     * call; the no-argument variants set no basic auth provider.
     */
    public ServiceId getServiceId(String username, String password) {
        try {
            RestCall<ServiceId> restCall = initGetServiceIdRequestBuilder()
                    .basicAuthProvider(new DefaultBasicAuthProvider(username, password))
                    .build();
            return restExecutor.execute(restCall).get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interruptedException) {
            // Restores the interrupt flag that the interrupted wait cleared, so code further up
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException();
        } catch (ExecutionException executionException) {
            log.trace("Could not get Access Service ID from Legacy service", executionException);
            // The full ExecutionException is logged at trace level, and ExceptionMapper decides
            // which unchecked exception is thrown.
            throw ExceptionMapper.mapException(executionException);
        } catch (TimeoutException timeoutException) {
            // A timeout is reported as UnrecoverableClientException, separately from failures of
            // the call itself.
            throw new UnrecoverableClientException(timeoutException);
        }
    }

    /**
     * Blocking form of getServiceId() with the same timeout and exception translation as the
     * credentialed variant.
     */
    public ServiceId getServiceIdSync() {
        try {
            return getServiceId().get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException();
        } catch (ExecutionException executionException) {
            log.trace("Could not get Access Service ID from Legacy service", executionException);
            throw ExceptionMapper.mapException(executionException);
        } catch (TimeoutException timeoutException) {
            throw new UnrecoverableClientException(timeoutException);
        }
    }

    /**
     * Returns an unbuilt builder so callers can add options such as basic auth; the deserializer
     * reads the id field of the JSON response and the callback only logs at debug level.
     */
    private RestCall.RestCallBuilder<ServiceId> initGetServiceIdRequestBuilder() {
        return RestCall.<ServiceId>builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ACCESS, "/api/v1/system/service"))
                .deserializer(LegacyClientHelper::deserializeSystemServiceResponse)
                .callback(RestCallbacks.delegate(
                        entity -> log.debug(
                                "Get Access service ID from Legacy Service finished successfully"),
                        restException -> log.debug("Could not get Access service ID from Legacy service",
                                restException)));
    }
}
