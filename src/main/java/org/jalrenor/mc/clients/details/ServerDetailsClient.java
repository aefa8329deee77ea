/*
 * Tests connectivity to a non-legacy platform by pinging the ROUTER service without authorization,
 * blocking up to a configured timeout. A completed ping yields a platform result. An execution
 * failure or timeout is logged and turned into a connection-failed result with a mapped message,
 * while interruption is rethrown as IllegalStateException.
 */
package org.jalrenor.mc.clients.details;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.AuthorizationTokenProvider;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.utils.ExceptionMessageMapper;
import org.jalrenor.primitives.ServiceType;

@Slf4j
public class ServerDetailsClient {

    private final RestExecutor callExecutor;
    private final JpdUrlResolverFactory restUrlResolverFactory;
    private final JpdBaseUrl platformJpdBaseUrl;
    private final int asyncTimeoutMillis;

    private static final String PING_URL = "/api/v1/system/ping";

    public ServerDetailsClient(
            RestExecutor callExecutor,
            JpdUrlResolverFactory restUrlResolverFactory,
            JpdBaseUrl platformJpdBaseUrl,
            int asyncTimeoutMillis) {
        // Legacy base URLs are rejected at construction, so serverDetails only ever pings a
        // non-legacy platform.
        if (platformJpdBaseUrl.isLegacy()) {
            throw new IllegalArgumentException();
        }
        this.callExecutor = callExecutor;
        this.restUrlResolverFactory = restUrlResolverFactory;
        this.platformJpdBaseUrl = platformJpdBaseUrl;
        this.asyncTimeoutMillis = asyncTimeoutMillis;
    }

    public ServerDetailsResult serverDetails() {
        try {
            // The ping body is ignored and any successful response maps to TRUE, so only
            // reachability is checked. get blocks the caller; for example, with asyncTimeoutMillis
            // 5000 it waits at most five seconds before a TimeoutException.
            callExecutor.execute(RestCall.<Boolean>builder()
                            .httpMethod(RestCall.Method.GET)
                            .restUrlResolver(restUrlResolverFactory.create(platformJpdBaseUrl, ServiceType.ROUTER, PING_URL))
                            .authorizationTokenProvider(AuthorizationTokenProvider.NO_AUTH)
                            .deserializer(response -> Boolean.TRUE)
                            .waitForConnectionTimeout(true)
                            .callback(RestCallbacks.noop())
                            .build())
                    .get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);

            return ServerDetailsResult.platform();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException | TimeoutException e) {
            log.error("Error while testing JPD connectivity {}", platformJpdBaseUrl, e);
            String message = ExceptionMessageMapper.getErrorMessage(e);
            return ServerDetailsResult.connectionFailed(message);
        }
    }
}
