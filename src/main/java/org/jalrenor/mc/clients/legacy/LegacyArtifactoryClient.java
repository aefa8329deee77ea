/*
 * Talks to a legacy Artifactory for three tasks: creating an Access admin token with basic
 * credentials, reading the service id, and checking whether credentials are admin. Requests go
 * through the shared RestExecutor with URLs resolved from the configured base URL and the
 * Artifactory service type; blocking methods wait at most asyncTimeoutMillis and turn
 * interruption, execution failure and timeout into unchecked exceptions. JSON responses are
 * reduced to a single string field, tokenValue or id.
 */
package org.jalrenor.mc.clients.legacy;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdServiceRestUrlResolver;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.jalrenor.mc.clients.rest.DefaultBasicAuthProvider;
import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.clients.utils.ExceptionMapper;
import org.jalrenor.mc.clients.utils.JsonUtils;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceIdSupplier;
import org.jalrenor.primitives.ServiceType;

@Slf4j
public class LegacyArtifactoryClient {
    private final RestExecutor restExecutor;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final JpdBaseUrl jpdBaseUrl;
    /**
     * Read each time a token request is built; its formatted string becomes the service_id in the
     * request body.
     */
    private final ServiceIdSupplier jfmcServiceIdSupplier;
    private final int asyncTimeoutMillis;

    public LegacyArtifactoryClient(RestExecutor restExecutor, JpdUrlResolverFactory jpdUrlResolverFactory,
                                   JpdBaseUrl jpdBaseUrl, ServiceIdSupplier jfmcServiceIdSupplier, int asyncTimeoutMillis) {
        this.restExecutor = restExecutor;
        this.jpdUrlResolverFactory = jpdUrlResolverFactory;
        this.jpdBaseUrl = jpdBaseUrl;
        this.jfmcServiceIdSupplier = jfmcServiceIdSupplier;
        this.asyncTimeoutMillis = asyncTimeoutMillis;
    }

    /**
     * Posts the caller's credentials via basic auth with a JSON body naming this service, and
     * returns the tokenValue from the response, or null when the deserializer finds no such field.
     */
    public AuthorizationToken createAccessToken(String username, String password) {
        try {
            // The call, including the supplier lookup, is built inside the try, but only the three
            // checked exceptions of the blocking get are caught, so a runtime exception while
            // building propagates unchanged.
            RestCall<AuthorizationToken> restCall = RestCall.<AuthorizationToken>builder()
                            .httpMethod(RestCall.Method.POST)
                            .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, "/api/security/access/admin/token"))
                            .deserializer(this::deserializeAccessTokenResponse)
                            .basicAuthProvider(new DefaultBasicAuthProvider(username, password))
                            .contentType("application/json")
                            .body(new AccessAdminTokenRequest(jfmcServiceIdSupplier.get().getFormattedString()))
                            .callback(RestCallbacks.delegate(
                                    entity -> log.debug(
                                            "Get Access token from Legacy Service finished successfully"),
                                    restException -> log.debug("Could not get Access token from Legacy service")))
                            .build();
            return restExecutor.execute(restCall).get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interruptedException) {
            // Restores the interrupt flag before the unchecked exception is thrown.
            Thread.currentThread().interrupt();
            throw new IllegalStateException();
        } catch (ExecutionException executionException) {
            log.debug("Could not get Access token from Legacy service", executionException);
            throw ExceptionMapper.mapException(executionException);
        } catch (TimeoutException timeoutException) {
            throw new UnrecoverableClientException(timeoutException);
        }
    }

    /**
     * Asynchronous service id lookup with no basic auth provider set; the id comes from the
     * response's id field, or null if it is absent.
     */
    public CompletableFuture<ServiceId> getServiceId() {
        return restExecutor.execute(initGetServiceIdRestCallBuilder().build());
    }

    /**
     * Blocking lookup with basic auth added to the shared builder; timeouts and failures are
     * translated as in createAccessToken.
     */
    public ServiceId getServiceId(String username, String password) {
        try {
            RestCall<ServiceId> restCall = initGetServiceIdRestCallBuilder()
                    .basicAuthProvider(new DefaultBasicAuthProvider(username, password))
                    .build();
            return restExecutor.execute(restCall).get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException();
        } catch (ExecutionException executionException) {
            log.debug("Could not get service ID from Legacy service", executionException);
            throw ExceptionMapper.mapException(executionException);
        } catch (TimeoutException timeoutException) {
            throw new UnrecoverableClientException(timeoutException);
        }
    }

    private RestCall.RestCallBuilder<ServiceId> initGetServiceIdRestCallBuilder() {
        return RestCall.<ServiceId>builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, "/api/system/service"))
                .deserializer(LegacyClientHelper::deserializeSystemServiceResponse)
                .callback(RestCallbacks.delegate(
                        entity -> log.debug(
                                "Get service ID from Legacy Service finished successfully"),
                        restException -> log.debug("Could not get service ID from Legacy service")));
    }

    /**
     * Wraps the tokenValue string as an AuthorizationToken; a missing field yields null rather
     * than an exception, while an IOException from reading the response is left to the
     * deserializer's caller.
     */
    private AuthorizationToken deserializeAccessTokenResponse(RestCallResponse restCallResponse) throws IOException {
        return JsonUtils.getString(restCallResponse, "tokenValue")
                .map(AuthorizationToken::of)
                .orElse(null);
    }

    /**
     * Decides admin status by whether an authenticated GET to /api/system/service_id succeeds: any
     * successful response maps to true whatever its body, a ForbiddenException maps to false, and
     * other failures are rethrown.
     */
    public boolean isAdmin(String username, String password) {
        try {
            JpdServiceRestUrlResolver urlResolver = jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, "/api/system/service_id");
            RestCall<Boolean> restCall = RestCall.<Boolean>builder()
                            .httpMethod(RestCall.Method.GET)
                            .restUrlResolver(urlResolver)
                            .deserializer(response -> Boolean.TRUE)
                            .callback(RestCallbacks.delegate(
                                    entity -> log.debug("Admin user check: result is {}", entity),
                                    error -> log.debug("Admin user check: failure", error)))
                            .basicAuthProvider(new DefaultBasicAuthProvider(username, password))
                            .build();
            // The value returned from exceptionally replaces the failure, while anything thrown in
            // it fails the future and reaches the catch blocks below as an ExecutionException.
            Boolean got = restExecutor.execute(restCall)
                    .exceptionally(throwable -> {
                        if (throwable instanceof ForbiddenException) {
                            return false;
                        }
                        // Runtime exceptions are rethrown as they are and checked ones are
                        // wrapped, since the lambda cannot throw checked exceptions.
                        if (throwable instanceof RuntimeException) {
                            throw (RuntimeException) throwable;
                        }
                        throw new UnrecoverableClientException(throwable);
                    })
                    .get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);
            // A null result counts as false, so only a TRUE from the deserializer yields true.
            return Optional.ofNullable(got).orElse(false);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException();
        } catch (ExecutionException executionException) {
            log.trace("Could not check if user has 'admin' permission", executionException);
            throw ExceptionMapper.mapException(executionException);
        } catch (TimeoutException e) {
            throw new UnrecoverableClientException(e);
        }
    }
}
