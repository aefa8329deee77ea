/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Getter;

import org.jalrenor.access.client.project.GrpcProjectClient;
import org.jalrenor.access.common.ServerInfo;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.client.http.RestRequest;
import org.jalrenor.client.http.RestResponse;
import org.jalrenor.common.JsonUtils;

/**
 * A client of one Access server and of the router beside it, over HTTP. Every request carries
 * "Authorization: Bearer <token>" when the client has auth, and "uber-trace-id" when the trace
 * extractor gives a value. Built by AccessClientBuilder.create(); useAuth gives a copy with other
 * auth that shares the HTTP client.
 */
public class AccessClient implements Closeable {

    static final String JSON = "application/json";

    private final HttpClient httpClient;
    private final String proxyAuthorization;
    private final int socketTimeout;
    private final Supplier<String> traceIdExtractor;
    @Getter(AccessLevel.PACKAGE)
    private final String serverUrl;
    @Getter(AccessLevel.PACKAGE)
    private final String grpcUrl;
    @Getter(AccessLevel.PACKAGE)
    private final int grpcMaxInboundMessageSize;
    @Getter(AccessLevel.PACKAGE)
    private final ServiceId serviceId;
    @Getter(AccessLevel.PACKAGE)
    private final ServerInfo serverInfo;
    @Getter(AccessLevel.PACKAGE)
    private final int startupPingRetries;
    private final AccessAuthToken auth;
    private GrpcProjectClient grpcProjectClient;
    private volatile boolean closed;

    AccessClient(AccessClientBuilder builder, HttpClient httpClient, String proxyAuthorization) {
        this.httpClient = httpClient;
        this.proxyAuthorization = proxyAuthorization;
        this.socketTimeout = builder.getSocketTimeout();
        this.traceIdExtractor = builder.getTraceIdExtractor();
        this.serverUrl = stripTrailingSlashes(builder.getServerUrl());
        this.grpcUrl = builder.getGrpcUrl();
        this.grpcMaxInboundMessageSize = builder.getGrpcMaxInboundMessageSize();
        this.serviceId = builder.getServiceId();
        this.serverInfo = builder.getServerInfo();
        this.startupPingRetries = builder.getStartupPingRetries();
        this.auth = null;
    }

    private AccessClient(AccessClient other, AccessAuthToken auth) {
        this.httpClient = other.httpClient;
        this.proxyAuthorization = other.proxyAuthorization;
        this.socketTimeout = other.socketTimeout;
        this.traceIdExtractor = other.traceIdExtractor;
        this.serverUrl = other.serverUrl;
        this.grpcUrl = other.grpcUrl;
        this.grpcMaxInboundMessageSize = other.grpcMaxInboundMessageSize;
        this.serviceId = other.serviceId;
        this.serverInfo = other.serverInfo;
        this.startupPingRetries = other.startupPingRetries;
        this.auth = auth;
    }

    public AccessSystemClient system() {
        return new AccessSystemClient(this);
    }

    public AccessTokenClient token() {
        return new AccessTokenClient(this);
    }

    public AccessRouterClient router() {
        return new AccessRouterClient(this);
    }

    /**
     * Sends the request (absolute URL) with this client's auth and returns the answer whatever its
     * status. Throws IOException when the server cannot be reached or does not answer in time.
     */
    public RestResponse restCall(RestRequest request) throws IOException {
        return send(request.getMethod(), request.getUrl(), request.getContentType(), request.getBody());
    }

    /**
     * The project client of this client; it keeps the resource maps it read for calls asking for
     * the cache.
     */
    public synchronized GrpcProjectClient cachedGrpcProject() {
        if (grpcProjectClient == null) {
            grpcProjectClient = new GrpcProjectClient(this, serverUrl, grpcMaxInboundMessageSize);
        }
        return grpcProjectClient;
    }

    /**
     * A client like this one that authenticates with the given token, or not at all when null.
     */
    public AccessClient useAuth(AccessAuthToken auth) {
        return new AccessClient(this, auth);
    }

    public boolean hasAuth() {
        return auth != null;
    }

    /**
     * The token this client sends, or null.
     */
    public AccessAuthToken getAuth() {
        return auth;
    }

    /**
     * After close, every request of this client fails with IOException ("Access client is closed").
     */
    @Override
    public void close() {
        closed = true;
    }

    RestResponse send(String method, String url, String contentType, byte[] body) throws IOException {
        if (closed) {
            throw new IOException("Access client is closed");
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .method(method, body == null
                        ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(body));
        if (socketTimeout > 0) {
            request.timeout(Duration.ofMillis(socketTimeout));
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        if (auth != null) {
            request.header("Authorization", "Bearer " + auth.getTokenValue());
        }
        String traceId = traceIdExtractor == null ? null : traceIdExtractor.get();
        if (traceId != null) {
            request.header("uber-trace-id", traceId);
        }
        if (proxyAuthorization != null) {
            request.header("Proxy-Authorization", proxyAuthorization);
        }
        try {
            HttpResponse<byte[]> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            byte[] responseBody = response.body();
            return new RestResponse(response.statusCode(),
                    responseBody == null || responseBody.length == 0 ? null : responseBody);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted during " + method + " " + url);
        }
    }

    /**
     * Sends the body as JSON (none when null) and returns the answer, which must be 2xx, else
     * AccessClientHttpException.
     */
    RestResponse sendJson(String method, String url, Object body) throws IOException {
        RestResponse response = body == null
                ? send(method, url, null, null)
                : send(method, url, JSON, JsonUtils.getInstance().valueToByteArray(body));
        if (!response.isSuccessful()) {
            throw httpFailure(method, url, response);
        }
        return response;
    }

    static AccessClientHttpException httpFailure(String method, String url, RestResponse response) {
        return new AccessClientHttpException(response.getStatusCode(),
                method + " " + url + " failed with " + response.getStatusCode(), response.getBodyAsString());
    }

    /**
     * Reads a 2xx answer's body; an empty body reads as an empty JSON object.
     */
    static <T> T readBody(RestResponse response, Class<T> type) throws IOException {
        byte[] body = response.getBody() == null ? "{}".getBytes(StandardCharsets.UTF_8) : response.getBody();
        try {
            return JsonUtils.getInstance().readValue(body, type);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    static JsonNode readTree(RestResponse response) throws IOException {
        return readBody(response, JsonNode.class);
    }

    /**
     * Encodes one path segment.
     */
    static String segment(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String stripTrailingSlashes(String url) {
        String result = url;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
