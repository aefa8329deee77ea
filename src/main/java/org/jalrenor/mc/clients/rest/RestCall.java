package org.jalrenor.mc.clients.rest;

import java.io.IOException;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * One REST call: what to send, how to read the answer and whom to tell. Only httpMethod and
 * restUrlResolver are required; without a deserializer the result is null, without a callback
 * only the future reports the outcome.
 */
@Getter
@Builder(toBuilder = true)
public class RestCall<T> {

    private final Method httpMethod;
    private final RestUrlResolver restUrlResolver;
    private final Deserializer<T> deserializer;
    private final RestCallback<T> callback;
    /**
     * Bearer token of the call; AuthorizationTokenProvider.NO_AUTH sends none on purpose.
     */
    private final AuthorizationTokenProvider authorizationTokenProvider;
    private final DefaultBasicAuthProvider basicAuthProvider;
    private final String contentType;
    /**
     * Sent as JSON, or as it is when it is a byte array.
     */
    private final Object body;
    private final Map<String, String> extraHeaders;
    /**
     * True lets the answer take the connection timeout on top of the socket timeout.
     */
    private final boolean waitForConnectionTimeout;
    private final ProxyProvider proxyProvider;

    /**
     * True when the call carries its own authentication, so none is filled in for it.
     */
    public boolean hasAuthentication() {
        return authorizationTokenProvider != null || basicAuthProvider != null;
    }

    public enum Method {
        GET, POST, PUT, DELETE
    }

    /**
     * Reads a successful answer.
     */
    @FunctionalInterface
    public interface Deserializer<T> {
        T deserialize(RestCallResponse response) throws IOException;
    }

    public static class RestCallBuilder<T> {

        /**
         * Sets how the answer is read; the builder takes the deserializer's result type.
         */
        @SuppressWarnings("unchecked")
        public <R> RestCallBuilder<R> deserializer(Deserializer<R> deserializer) {
            RestCallBuilder<R> builder = (RestCallBuilder<R>) this;
            builder.deserializer = deserializer;
            return builder;
        }

        /**
         * Sets the callback; its type may narrow the builder's type (a builder without a
         * deserializer takes any callback).
         */
        @SuppressWarnings("unchecked")
        public <R extends T> RestCallBuilder<R> callback(RestCallback<R> callback) {
            RestCallBuilder<R> builder = (RestCallBuilder<R>) this;
            builder.callback = callback;
            return builder;
        }
    }
}
