/*
 * execute turns a RestCall into an AsyncHttpClient request with toRequest, and answer settles the
 * call once the client finishes. Both paths end in RestCallbacks.complete, which tells the
 * callback and then completes the future that execute returned. The timeouts are fixed on the
 * client when the executor is built; only waitForConnectionTimeout lengthens a single request.
 * close ends both the HTTP client and the answer pool.
 */
package org.jalrenor.mc.clients.rest;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.Response;
import org.asynchttpclient.proxy.ProxyServer;
import org.jalrenor.mc.common.util.ObjectMappers;

/**
 * Sends calls over HTTP with AsyncHttpClient: bearer or basic authentication, extra headers, a
 * JSON body, the call's proxy and the timeouts. A 2xx answer goes through the call's deserializer;
 * 401 and 403 become ForbiddenException, 404 UnreachableException with is404(), any other status
 * a RestException, each with the message the ErrorMessageDeserializer reads; transport failures
 * are mapped by RestExceptionMapper. Answers are handled on this executor's own threads, never on
 * the HTTP client's I/O threads, so callbacks and deserializers may block.
 */
@Slf4j
public class AsyncHttpRestExecutor implements RestExecutor, Closeable {

    private static final RestExceptionMapper REST_EXCEPTION_MAPPER = new RestExceptionMapper();
    private static final String AUTHORIZATION = "Authorization";

    private final Timeouts timeouts;
    private final ErrorMessageDeserializer errorMessageDeserializer;
    private final AsyncHttpClient httpClient;
    /**
     * Cached pool: an idle thread is reused, otherwise a new one starts, so a slow callback never
     * queues another answer behind it. Daemon threads do not keep the JVM running.
     */
    private final ExecutorService answerExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "rest-answer");
        thread.setDaemon(true);
        return thread;
    });

    public AsyncHttpRestExecutor(Timeouts timeouts, ErrorMessageDeserializer errorMessageDeserializer) {
        this.timeouts = timeouts;
        this.errorMessageDeserializer = errorMessageDeserializer;
        // The read and whole-request timeouts both take the socket timeout; toRequest may raise
        // the request timeout for a single call.
        this.httpClient = Dsl.asyncHttpClient(Dsl.config()
                .setConnectTimeout(Duration.ofMillis(timeouts.getConnectionTimeout()))
                .setReadTimeout(Duration.ofMillis(timeouts.getSocketTimeout()))
                .setRequestTimeout(Duration.ofMillis(timeouts.getSocketTimeout())));
    }

    @Override
    public <T> CompletableFuture<T> execute(RestCall<T> restCall) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            httpClient.executeRequest(toRequest(restCall)).toCompletableFuture()
                    .whenCompleteAsync((response, throwable) -> answer(restCall, future, response, throwable), answerExecutor);
        } catch (Exception e) {
            // Building the request can fail, for example when the body cannot be written as JSON.
            // The future then fails with the mapped error before execute returns, and the callback
            // runs on the caller's thread.
            RestCallbacks.complete(restCall, future, null, REST_EXCEPTION_MAPPER.map(e, restCall.getRestUrlResolver(), null));
        }
        return future;
    }

    private Request toRequest(RestCall<?> restCall) throws IOException {
        RequestBuilder builder = new RequestBuilder(restCall.getHttpMethod().name())
                .setUrl(restCall.getRestUrlResolver().getURL().toString());
        // Basic authentication wins: when a basic provider is set, the token provider is never
        // asked.
        if (restCall.getBasicAuthProvider() != null) {
            String credentials = restCall.getBasicAuthProvider().getUsername() + ":" + restCall.getBasicAuthProvider().getPassword();
            builder.setHeader(AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        } else if (restCall.getAuthorizationTokenProvider() != null) {
            restCall.getAuthorizationTokenProvider().getToken()
                    .ifPresent(token -> builder.setHeader(AUTHORIZATION, "Bearer " + token.getValue()));
        }
        if (restCall.getExtraHeaders() != null) {
            // Extra headers are set after authentication, and setHeader replaces any earlier
            // value. An extra Authorization header therefore overrides the one set above, and
            // contentType in turn overrides an extra Content-Type.
            restCall.getExtraHeaders().forEach(builder::setHeader);
        }
        if (restCall.getContentType() != null) {
            builder.setHeader("Content-Type", restCall.getContentType());
        }
        if (restCall.getBody() != null) {
            builder.setBody(restCall.getBody() instanceof byte[]
                    ? (byte[]) restCall.getBody()
                    : ObjectMappers.objectMapper().writeValueAsBytes(restCall.getBody()));
        }
        if (restCall.getProxyProvider() != null) {
            restCall.getProxyProvider().getProxy().ifPresent(proxy -> {
                ProxyServer.Builder proxyServer = new ProxyServer.Builder(proxy.getHost(), proxy.getPort());
                if (proxy.getUsername() != null) {
                    // Preemptive authentication sends the proxy credentials with the first request
                    // instead of waiting for a 407 challenge.
                    proxyServer.setRealm(Dsl.basicAuthRealm(proxy.getUsername(), proxy.getPassword()).setUsePreemptiveAuth(true));
                }
                builder.setProxyServer(proxyServer);
            });
        }
        if (restCall.isWaitForConnectionTimeout()) {
            // With a connection timeout of 2000 ms and a socket timeout of 10000 ms, the request
            // may take 12000 ms. The cast makes the sum long arithmetic.
            builder.setRequestTimeout(Duration.ofMillis((long) timeouts.getConnectionTimeout() + timeouts.getSocketTimeout()));
        }
        return builder.build();
    }

    private <T> void answer(RestCall<T> restCall, CompletableFuture<T> future, Response response, Throwable throwable) {
        RestUrlResolver resolver = restCall.getRestUrlResolver();
        if (throwable != null) {
            RestCallbacks.complete(restCall, future, null, REST_EXCEPTION_MAPPER.map(throwable, resolver, null));
            return;
        }
        int status = response.getStatusCode();
        if (status >= 200 && status < 300) {
            T value;
            try {
                // A call without a deserializer completes with null, whatever the body holds.
                value = restCall.getDeserializer() == null ? null : restCall.getDeserializer().deserialize(new RestCallResponse(response));
            } catch (Exception e) {
                // A 2xx answer the deserializer cannot read fails as a plain RestException naming
                // the URL, not as a success.
                RestCallbacks.complete(restCall, future, null,
                        new RestException(resolver, "Cannot read the answer of " + resolver.getURL() + ": " + e.getMessage(), e));
                return;
            }
            RestCallbacks.complete(restCall, future, value, null);
            return;
        }
        // Any status outside 200 to 299, including 3xx, ends here, and its body is read only by
        // the error deserializer.
        String message = errorMessageDeserializer.read(response);
        log.debug("{} {} answered {}: {}", restCall.getHttpMethod(), resolver.getURL(), status, message);
        RestException error;
        if (status == 401 || status == 403) {
            error = new ForbiddenException(resolver, resolver.getServiceType(), message, null);
        } else if (status == 404) {
            // Setting is404 to true makes RestCallbacks.complete report this error to the
            // callback's onNotFoundStatus rather than onError.
            error = new UnreachableException(resolver, message, null, true);
        } else {
            error = new RestException(resolver, message, null);
        }
        RestCallbacks.complete(restCall, future, null, error);
    }

    @Override
    public void close() throws IOException {
        // The client closes first; shutdown then lets answers already queued finish but accepts no
        // new ones.
        httpClient.close();
        answerExecutor.shutdown();
    }
}
