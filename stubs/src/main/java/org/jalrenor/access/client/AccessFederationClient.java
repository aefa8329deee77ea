/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.jalrenor.common.JsonUtils;

/**
 * The federation endpoints of Access. Non-2xx answers throw AccessClientHttpException; IOException
 * when Access cannot be reached.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class AccessFederationClient {

    private final AccessClient client;

    /**
     * POST api/v1/system/federation/validate_server: returns when Access trusts the server at the
     * URL, else throws AccessClientHttpException (400 with "Failed to verify server <url>, status: 401").
     */
    public void validateServer(String url) throws IOException {
        ObjectNode body = JsonUtils.getInstance().createObjectNode();
        body.put("url", url);
        client.sendJson("POST", client.getServerUrl() + "/api/v1/system/federation/validate_server", body);
    }

    /**
     * POST api/v1/system/federation/full_sync/<serverName>.
     */
    public void invokeFullSync(String serverName) throws IOException {
        client.sendJson("POST", client.getServerUrl() + "/api/v1/system/federation/full_sync/"
                + AccessClient.segment(serverName), null);
    }
}
