/*
 * Checks how the REST executor maps failures to RestException subtypes, and when the retrying
 * wrapper tries again. Calls are built by call() and run through failure(), which unwraps the
 * future's ExecutionException and returns its RestException cause. The Heard callback records each
 * outcome as text. Its events show that a 404 reaches onNotFoundStatus and not onError, and that
 * attempts later retried leave no event.
 */
package org.jalrenor.mc.clients;

import static org.jalrenor.primitives.ServiceType.ARTIFACTORY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.jalrenor.mc.clients.rest.AsyncHttpRestExecutor;
import org.jalrenor.mc.clients.rest.DefaultBasicAuthProvider;
import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.rest.HttpTimeoutException;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.RestExecutors;
import org.jalrenor.mc.clients.rest.RestUrlResolver;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.clients.rest.UnreachableException;
import org.jalrenor.primitives.ServiceType;
import org.junit.jupiter.api.Test;

class RestExecutorTest {

    private static final DefaultBasicAuthProvider ADMIN = new DefaultBasicAuthProvider("admin", "password");
    private static final String SAAS = "/api/system/configuration/platform/saas";

    @Test
    void mapsNotFoundUnauthorizedClosedPortAndTimeout() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            JpdUrlResolverFactory urls = new JpdUrlResolverFactory(env.jpd.getBaseUrl());
            // The events will hold the 404 alone, because a not-found answer goes to
            // onNotFoundStatus and never to onError.
            Heard heard = new Heard(true);
            RestException notFound = failure(env.executor,
                    call(urls.create(env.remoteUrl(), ARTIFACTORY, "/api/none")).basicAuthProvider(ADMIN).callback(heard));
            assertTrue(assertInstanceOf(UnreachableException.class, notFound).is404());
            assertEquals(List.of("404 ARTIFACTORY"), heard.events);
            // Without a basic auth provider the same endpoint refuses the call, which maps to
            // ForbiddenException rather than to an unreachable error.
            assertInstanceOf(ForbiddenException.class, failure(env.executor, call(urls.create(env.remoteUrl(), ARTIFACTORY, SAAS))));
            // Binding port 0 lets the system pick a free port, and closing the socket at once
            // leaves no listener there. Connecting is then refused, giving an UnreachableException
            // with is404 false.
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            JpdBaseUrl closed = JpdBaseUrl.ofPlatform("http://127.0.0.1:" + closedPort + "/");
            assertFalse(assertInstanceOf(UnreachableException.class, failure(env.executor, call(urls.create(closed, ARTIFACTORY, SAAS)))).is404());
            // This socket stays open but nothing ever answers, so the connection is made and the
            // request waits. The executor with short timeouts turns that wait into
            // HttpTimeoutException, and try-with-resources closes both the socket and the
            // executor.
            try (ServerSocket silent = new ServerSocket(0);
                 AsyncHttpRestExecutor impatient = new AsyncHttpRestExecutor(new Timeouts(1_000, 300, 1_000), new ServiceErrorMessageDeserializer())) {
                JpdBaseUrl silentUrl = JpdBaseUrl.ofPlatform("http://127.0.0.1:" + silent.getLocalPort() + "/");
                assertInstanceOf(HttpTimeoutException.class, failure(impatient, call(urls.create(silentUrl, ARTIFACTORY, SAAS))));
            }
        }
    }

    @Test
    void retriesOnlyRetryableCallsAndReportsOnlyTheFinalOutcome() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            RestCall.RestCallBuilder<Object> saas = call(new JpdUrlResolverFactory(env.jpd.getBaseUrl())
                    .create(env.remoteUrl(), ARTIFACTORY, SAAS)).basicAuthProvider(ADMIN);
            // the first attempt gets a 404; the failure handler then makes the endpoint answer
            RestExecutor retrying = RestExecutors.retrying(env.executor, 3, 0, error -> {
                env.jpd.setSaas(false);
                return true;
            });
            env.jpd.setSaas(null);
            Heard retryable = new Heard(true);
            retrying.execute(saas.callback(retryable).build()).get();
            // Only the final success reaches the callback: the first attempt's 404 leaves no
            // event, and two requests reach the server.
            assertEquals(List.of("success"), retryable.events);
            assertEquals(2, env.requests("/artifactory" + SAAS));

            // The request count is cumulative within the test. The non-retryable call adds one
            // request, taking it from 2 to 3, and its 404 is reported once.
            env.jpd.setSaas(null);
            Heard notRetryable = new Heard(false);
            failure(retrying, saas.callback(notRetryable));
            assertEquals(List.of("404 ARTIFACTORY"), notRetryable.events);
            assertEquals(3, env.requests("/artifactory" + SAAS));
        }
    }

    @Test
    void saasNotFoundIsEmptyButOtherFailuresAreNot() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            // The remote is not paired here, and the future fails with ForbiddenException as its
            // cause. The paired remote with SaaS unset gets a 404, which getSaas turns into an
            // empty Optional rather than a failure.
            ExecutionException refused = assertThrows(ExecutionException.class,
                    () -> env.clients.getRemote(env.remoteUrl()).config().getSaas().get());
            assertInstanceOf(ForbiddenException.class, refused.getCause());
            env.jpd.setSaas(null);
            assertEquals(Optional.empty(), env.pairedRemote().config().getSaas().get());
        }
    }

    /**
     * Returns an unbuilt GET builder, so one builder can be reused with a different callback, as
     * the retry test does.
     */
    private static RestCall.RestCallBuilder<Object> call(RestUrlResolver resolver) {
        return RestCall.builder().httpMethod(RestCall.Method.GET).restUrlResolver(resolver);
    }

    private static RestException failure(RestExecutor executor, RestCall.RestCallBuilder<Object> call) {
        ExecutionException e = assertThrows(ExecutionException.class, () -> executor.execute(call.build()).get());
        return assertInstanceOf(RestException.class, e.getCause());
    }

    /**
     * Records every outcome it hears.
     */
    private static final class Heard implements RestCallback<Object> {
        private final List<String> events = new ArrayList<>();
        private final boolean retry;

        Heard(boolean retry) {
            this.retry = retry;
        }

        @Override
        public void onSuccess(Object entity) {
            events.add("success");
        }

        @Override
        public void onError(RestException error) {
            events.add("error");
        }

        @Override
        public boolean canBeRetried() {
            return retry;
        }

        @Override
        public void onNotFoundStatus(RestUrlResolver url, ServiceType type, String message) {
            events.add("404 " + type);
        }
    }
}
