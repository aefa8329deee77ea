/*
 * Fetches the version of a JPD's Artifactory service over REST, either blocking with a timeout or
 * asynchronously through a caller-supplied callback. Every variant builds its call from
 * initGetVersionRestCallBuilder, which fixes the GET method, a URL resolver for
 * "/api/system/version" on the configured base URL, and deserializeVersionResponse to read the
 * "version" field of the JSON body. The blocking variants hand the call to RestExecutor, wait at
 * most asyncTimeoutMillis on the returned future, and turn the three failure kinds of Future.get
 * into this client's exceptions.
 */
package org.jalrenor.mc.clients.version;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdServiceRestUrlResolver;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.DefaultBasicAuthProvider;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.clients.utils.ExceptionMapper;
import org.jalrenor.mc.clients.utils.JsonUtils;
import org.jalrenor.primitives.ServiceType;
import org.jalrenor.primitives.Version;

@Slf4j
public class VersionClient {

    private static final String COULD_NOT_GET_VERSION = "Could not get version of JPD";

    private final RestExecutor restExecutor;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final JpdBaseUrl jpdBaseUrl;
    /**
     * Upper bound in milliseconds on each blocking getVersion wait; with 5000, a call that has not
     * completed after five seconds ends in UnrecoverableClientException.
     */
    private final int asyncTimeoutMillis;

    public VersionClient(RestExecutor restExecutor, JpdUrlResolverFactory jpdUrlResolverFactory,
            JpdBaseUrl jpdBaseUrl, int asyncTimeoutMillis) {
        this.restExecutor = restExecutor;
        this.jpdUrlResolverFactory = jpdUrlResolverFactory;
        this.jpdBaseUrl = jpdBaseUrl;
        this.asyncTimeoutMillis = asyncTimeoutMillis;
    }

    /**
     * Unlike the no-argument variant, this one attaches a basic-auth provider for the given user;
     * its callback only logs at debug level, so the caller gets the result solely from the
     * future's value.
     */
    public Version getVersion(String username, String password) throws RestException {
        try {
            RestCall<Version> restCall = initGetVersionRestCallBuilder(
                    RestCallbacks.delegate(
                            ignored -> log.debug("Get version finished successfully"),
                            exception -> log.debug(COULD_NOT_GET_VERSION, exception)
                    )
            )
                    .basicAuthProvider(new DefaultBasicAuthProvider(username, password))
                    .build();

            return restExecutor.execute(restCall).get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the interrupted wait cleared, so code further up
            // the stack can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException();
        } catch (ExecutionException e) {
            // ExecutionException wraps whatever the REST call failed with; ExceptionMapper decides
            // which exception the caller receives, and the trace log keeps the wrapped original.
            log.trace(COULD_NOT_GET_VERSION, e);
            throw ExceptionMapper.mapException(e);
        } catch (TimeoutException e) {
            // Only the wait is abandoned here; the future is not cancelled by this method.
            throw new UnrecoverableClientException(e);
        }
    }

    /**
     * Asynchronous variant: returns the future at once, sets no basic-auth provider and leaves any
     * timeout to the caller, while the given callback is also told the outcome.
     */
    public CompletableFuture<Version> getVersion(RestCallback<Version> callback) throws RestException {
        return restExecutor.execute(initGetVersionRestCallBuilder(callback).build());
    }

    /**
     * Blocking variant without credentials; it goes through the asynchronous getVersion with a
     * logging-only callback and then waits on that future.
     */
    public Version getVersion() throws RestException {
        try {
            return getVersion(
                    RestCallbacks.delegate(
                            ignored -> log.debug("Get version of JPD finished successfully"),
                            exception -> log.debug(COULD_NOT_GET_VERSION, exception)
                    )
            ).get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException();
        } catch (ExecutionException e) {
            log.trace(COULD_NOT_GET_VERSION, e);
            throw ExceptionMapper.mapException(e);
        } catch (TimeoutException e) {
            throw new UnrecoverableClientException(e);
        }
    }

    /**
     * Returned unbuilt so that a caller can add settings, such as the basic-auth provider, before
     * calling build().
     */
    private RestCall.RestCallBuilder<Version> initGetVersionRestCallBuilder(RestCallback<Version> callback) {
        return RestCall.<Version>builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(getRestUrlResolver())
                .deserializer(this::deserializeVersionResponse)
                .callback(callback);
    }

    private JpdServiceRestUrlResolver getRestUrlResolver() {
        // A new resolver is created for each call, from the stored base URL with the Artifactory
        // service type and the version endpoint path.
        return jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, "/api/system/version");
    }

    /**
     * A body without a "version" field yields null rather than an exception, so a successful call
     * can complete with a null Version.
     */
    private Version deserializeVersionResponse(RestCallResponse response) throws IOException {
        return JsonUtils.getString(response, "version")
                .map(Version::new)
                .orElse(null);
    }
}
