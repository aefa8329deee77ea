/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Getter;

import org.jalrenor.access.common.ServerInfo;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.client.http.model.ProxyConfig;

/**
 * Settings of an AccessClient. Timeouts are in milliseconds, 0 or less meaning none.
 */
@Getter(AccessLevel.PACKAGE)
public class AccessClientBuilder {

    /**
     * The gRPC default: 4 MiB.
     */
    private static final int DEFAULT_MAX_INBOUND_MESSAGE_SIZE = 4 * 1024 * 1024;

    private int connectionTimeout;
    private int socketTimeout;
    private ServiceId serviceId;
    private int startupPingRetries;
    private Supplier<String> traceIdExtractor;
    private String serverUrl;
    private ServerInfo serverInfo;
    private String grpcUrl;
    private int grpcMaxInboundMessageSize = DEFAULT_MAX_INBOUND_MESSAGE_SIZE;
    private ProxyConfig proxyConfig;

    AccessClientBuilder() {
    }

    public static AccessClientBuilder newBuilder() {
        return new AccessClientBuilder();
    }

    public AccessClientBuilder connectionTimeout(int connectionTimeoutMillis) {
        this.connectionTimeout = connectionTimeoutMillis;
        return this;
    }

    /**
     * The longest wait for the answer of one request.
     */
    public AccessClientBuilder socketTimeout(int socketTimeoutMillis) {
        this.socketTimeout = socketTimeoutMillis;
        return this;
    }

    /**
     * The service id of the client's own service, the one that joins.
     */
    public AccessClientBuilder serviceId(ServiceId serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    /**
     * How many more times the bootstrap pings Access after a failed ping, a second apart (default 0).
     */
    public AccessClientBuilder startupPingRetries(int startupPingRetries) {
        this.startupPingRetries = startupPingRetries;
        return this;
    }

    /**
     * Read on every request; a non-null value is sent as header "uber-trace-id".
     */
    public AccessClientBuilder traceIdExtractor(Supplier<String> traceIdExtractor) {
        this.traceIdExtractor = traceIdExtractor;
        return this;
    }

    /**
     * The Access root URL, for example http://127.0.0.1:8082/access.
     */
    public AccessClientBuilder serverUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public AccessClientBuilder serverInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
        return this;
    }

    /**
     * The router's "host:port", reached over HTTP for the registration.
     */
    public AccessClientBuilder grpcUrl(String grpcUrl) {
        this.grpcUrl = grpcUrl;
        return this;
    }

    /**
     * The largest answer, in bytes, the router and project calls accept (default 4 MiB).
     */
    public AccessClientBuilder grpcMaxInboundMessageSize(int grpcMaxInboundMessageSize) {
        this.grpcMaxInboundMessageSize = grpcMaxInboundMessageSize;
        return this;
    }

    /**
     * An HTTP proxy every request goes through; basic proxy auth is sent when it has a username.
     */
    public AccessClientBuilder proxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
        return this;
    }

    /**
     * Builds a client without auth. Throws IllegalStateException when no server URL was set.
     */
    public AccessClient create() {
        if (serverUrl == null || serverUrl.isBlank()) {
            throw new IllegalStateException("No Access server URL set");
        }
        HttpClient.Builder httpClientBuilder = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NEVER);
        if (connectionTimeout > 0) {
            httpClientBuilder.connectTimeout(Duration.ofMillis(connectionTimeout));
        }
        if (proxyConfig != null && proxyConfig.getHost() != null) {
            httpClientBuilder.proxy(ProxySelector.of(new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort())));
        }
        return new AccessClient(this, httpClientBuilder.build(), proxyAuthorization());
    }

    /**
     * The Proxy-Authorization header value, sent with every request, or null without proxy user.
     */
    private String proxyAuthorization() {
        if (proxyConfig == null || proxyConfig.getHost() == null || proxyConfig.getUsername() == null) {
            return null;
        }
        String password = proxyConfig.getPassword() == null ? "" : proxyConfig.getPassword();
        String credentials = proxyConfig.getUsername() + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
