/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.common.JsonUtils;

/**
 * The system endpoints of Access: service id, ping, join, federation.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class AccessSystemClient {

    private final AccessClient client;

    /**
     * GET api/v1/system/service: the service id of Access ("jfac@..."). Non-2xx answers throw
     * AccessClientHttpException; IOException when Access cannot be reached or answers no id.
     */
    public ServiceId getAccessServiceId() throws IOException {
        String url = client.getServerUrl() + "/api/v1/system/service";
        JsonNode id = AccessClient.readTree(client.sendJson("GET", url, null)).get("id");
        if (id == null || !id.isTextual()) {
            throw new IOException("No service id in the answer of GET " + url);
        }
        return ServiceId.fromFormattedName(id.asText());
    }

    public AccessFederationClient federation() {
        return new AccessFederationClient(client);
    }

    /**
     * GET api/v1/system/ping; a non-2xx answer throws AccessClientHttpException.
     */
    void ping() throws IOException {
        client.sendJson("GET", pingUrl(), null);
    }

    String pingUrl() {
        return client.getServerUrl() + "/api/v1/system/ping";
    }

    String joinUrl() {
        return client.getServerUrl() + "/api/v1/system/join";
    }

    /**
     * POST api/v1/system/join; answers {"access_token":..,"expires_in":..}. A non-2xx answer
     * throws AccessClientHttpException.
     */
    JsonNode join(String joinToken, ServiceId serviceId, String nodeId) throws IOException {
        ObjectNode body = JsonUtils.getInstance().createObjectNode();
        body.put("join_token", joinToken);
        body.put("service_id", serviceId.getFormattedName());
        body.put("node_id", nodeId);
        if (client.getServerInfo() == null) {
            body.putNull("server_info");
        } else {
            body.putPOJO("server_info", client.getServerInfo());
        }
        return AccessClient.readTree(client.sendJson("POST", joinUrl(), body));
    }
}
