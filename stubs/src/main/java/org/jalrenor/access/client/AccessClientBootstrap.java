/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.confstore.fsconfig.FileBasedAccessClientConfigStore;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.router.registration.RouterRegistrationData;
import org.jalrenor.common.JsonUtils;

/**
 * Joins Access with a join key when constructed: pings Access (startupPingRetries more times,
 * a second apart, when it does not answer), signs a join JWT with the key, posts the join, and
 * saves the granted token through the config store (file keys/<service id>.token). The
 * four-argument constructor then registers the service with the router.
 * <p>
 * Failures, all unchecked: Access not reachable: IllegalStateException("Unable to connect to Access
 * server at <url>") with cause AccessClientException of the same message (cause the IOException);
 * bad join key: IllegalStateException("Could not build JWT with join key: <why>"); join refused
 * (400): the AccessClientHttpException itself; any other non-2xx answer of the ping or the join:
 * IllegalStateException("Failed to join Access at <url>", AccessClientHttpException); saving the
 * token: IllegalStateException("Failed to save the Access token to <file>", IOException); router
 * registration: IllegalStateException("Failed to register with the router at <url>", cause).
 */
@Slf4j
public class AccessClientBootstrap {

    private static final long PING_RETRY_WAIT_MILLIS = 1_000L;
    private static final long JOIN_TOKEN_LIFETIME_SECONDS = 300L;
    private static final String JOIN_KEY_ERROR = "Could not build JWT with join key: ";

    private final AccessClient client;
    private final Supplier<FileBasedAccessClientConfigStore> configStoreSupplier;
    private final Supplier<String> joinKeySupplier;
    private boolean rejoinEnabled = true;
    private AccessClient joinedClient;
    private volatile String joinedToken;
    /**
     * When the joined token expires; null when it never does.
     */
    private Instant tokenExpiry;

    public AccessClientBootstrap(AccessClient client, Supplier<FileBasedAccessClientConfigStore> configStoreSupplier,
            Supplier<String> joinKeySupplier) {
        this.client = client;
        this.configStoreSupplier = configStoreSupplier;
        this.joinKeySupplier = joinKeySupplier;
        join();
    }

    public AccessClientBootstrap(AccessClient client, Supplier<FileBasedAccessClientConfigStore> configStoreSupplier,
            Supplier<String> joinKeySupplier, Supplier<RouterRegistrationData> routerRegistrationDataSupplier) {
        this(client, configStoreSupplier, joinKeySupplier);
        registerWithRouter(routerRegistrationDataSupplier.get());
    }

    /**
     * The client authenticated with the joined token: always the same object, whose token a rejoin
     * renews in place. When rejoin is enabled (the default) and that token has expired, joins again
     * first, failing as the constructor does.
     */
    public synchronized AccessClient getAccessClient() {
        if (rejoinEnabled && tokenExpiry != null && !Instant.now().isBefore(tokenExpiry)) {
            log.info("Access token expired, joining Access at {} again", client.getServerUrl());
            join();
        }
        return joinedClient;
    }

    public synchronized void setRejoinEnabled(boolean rejoinEnabled) {
        this.rejoinEnabled = rejoinEnabled;
    }

    private void join() {
        FileBasedAccessClientConfigStore configStore = configStoreSupplier.get();
        AccessSystemClient system = client.system();
        ping(system);

        ServiceId serviceId = client.getServiceId() != null ? client.getServiceId() : configStore.getServiceId();
        String nodeId = configStore.getNodeId();
        Instant now = Instant.now();
        String joinToken = buildJoinToken(joinKeySupplier.get(), serviceId, nodeId, now);

        JsonNode answer;
        try {
            answer = system.join(joinToken, serviceId, nodeId);
        } catch (AccessClientHttpException e) {
            if (e.getStatusCode() == 400) {
                throw e;
            }
            throw new IllegalStateException("Failed to join Access at " + client.getServerUrl(), e);
        } catch (IOException e) {
            throw unableToConnect(e);
        }
        String token = answer.path("access_token").asText("");
        if (token.isEmpty()) {
            throw new IllegalStateException("Failed to join Access at " + client.getServerUrl()
                    + ": the answer holds no access token");
        }
        long expiresIn = answer.path("expires_in").asLong(0L);

        try {
            configStore.saveAccessToken(token);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save the Access token to " + configStore.tokenFile(), e);
        }
        joinedToken = token;
        if (joinedClient == null) {
            joinedClient = client.useAuth(new JoinedAccessAuth());
        }
        tokenExpiry = expiresIn > 0 ? now.plusSeconds(expiresIn) : null;
        log.info("Joined Access at {} as {}", client.getServerUrl(), serviceId);
    }

    /**
     * Auth that sends the current joined token, read on every request.
     */
    private class JoinedAccessAuth extends AccessAuthToken {

        JoinedAccessAuth() {
            super(null);
        }

        @Override
        public String getTokenValue() {
            return joinedToken;
        }
    }

    private void ping(AccessSystemClient system) {
        int attempts = Math.max(0, client.getStartupPingRetries()) + 1;
        for (int attempt = 1; ; attempt++) {
            try {
                system.ping();
                return;
            } catch (IOException | AccessClientHttpException e) {
                if (attempt >= attempts) {
                    if (e instanceof IOException) {
                        throw unableToConnect((IOException) e);
                    }
                    throw new IllegalStateException("Failed to join Access at " + client.getServerUrl(), e);
                }
                log.info("No answer to the ping of Access at {} (attempt {} of {}): {}", client.getServerUrl(),
                        attempt, attempts, e.getMessage());
            }
            try {
                Thread.sleep(PING_RETRY_WAIT_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for Access at " + client.getServerUrl(), e);
            }
        }
    }

    private IllegalStateException unableToConnect(IOException cause) {
        String message = "Unable to connect to Access server at " + client.getServerUrl();
        return new IllegalStateException(message, new AccessClientException(message, cause));
    }

    private void registerWithRouter(RouterRegistrationData data) {
        AccessRouterClient router = joinedClient.router();
        String url = router.registrationUrl();
        try {
            router.registerService(data);
        } catch (IOException | AccessClientHttpException e) {
            throw new IllegalStateException("Failed to register with the router at " + url, e);
        }
        log.info("Registered {} with the router at {}", data.getServiceId(), url);
    }

    /**
     * An HS256 JWT {"sub":serviceId,"node_id":..,"iat":now,"exp":now+300} signed with the bytes of
     * the join key, which must be even-length hex of at least 32 characters.
     */
    static String buildJoinToken(String joinKey, ServiceId serviceId, String nodeId, Instant now) {
        byte[] key = decodeJoinKey(joinKey);
        ObjectNode header = JsonUtils.getInstance().createObjectNode();
        header.put("alg", "HS256");
        header.put("typ", "JWT");
        ObjectNode payload = JsonUtils.getInstance().createObjectNode();
        payload.put("sub", serviceId.getFormattedName());
        payload.put("node_id", nodeId);
        payload.put("iat", now.getEpochSecond());
        payload.put("exp", now.getEpochSecond() + JOIN_TOKEN_LIFETIME_SECONDS);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String signedPart = base64.encodeToString(JsonUtils.getInstance().valueToByteArray(header)) + "."
                + base64.encodeToString(JsonUtils.getInstance().valueToByteArray(payload));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return signedPart + "." + base64.encodeToString(mac.doFinal(signedPart.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(JOIN_KEY_ERROR + e.getMessage(), e);
        }
    }

    private static byte[] decodeJoinKey(String joinKey) {
        if (joinKey == null || joinKey.isEmpty()) {
            throw new IllegalStateException(JOIN_KEY_ERROR + "no join key given");
        }
        if (joinKey.length() < 32 || joinKey.length() % 2 != 0) {
            throw new IllegalStateException(JOIN_KEY_ERROR + "the key must be hex of an even length of at least 32 characters, it has "
                    + joinKey.length());
        }
        if (!joinKey.chars().allMatch(AccessClientBootstrap::isHexDigit)) {
            throw new IllegalStateException(JOIN_KEY_ERROR + "the key is not hex");
        }
        return HexFormat.of().parseHex(joinKey);
    }

    private static boolean isHexDigit(int c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
