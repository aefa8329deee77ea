/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.client.token.TokenResponse;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.common.JsonUtils;

/**
 * The token endpoints of Access. Non-2xx answers throw AccessClientHttpException; IOException when
 * Access cannot be reached or the answer is not what the endpoint sends.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class AccessTokenClient {

    private final AccessClient client;

    /**
     * POST api/v1/oauth/token with the request's subject as username and its scopes joined by
     * spaces.
     */
    public TokenResponse create(TokenRequest request) throws IOException {
        String url = client.getServerUrl() + "/api/v1/oauth/token";
        ObjectNode body = JsonUtils.getInstance().createObjectNode();
        body.put("username", request.getSubject());
        body.put("scope", request.getScopes() == null ? "" : String.join(" ", request.getScopes()));
        body.put("refreshable", request.isRefreshable());
        body.put("grant_type", "client_credentials");
        if (request.getExpiresIn() != null) {
            body.put("expires_in", request.getExpiresIn());
        }
        if (request.getAudience() != null) {
            body.put("audience", request.getAudience().getFormattedName());
        }
        body.put("include_reference_token", false);
        TokenResponse response = AccessClient.readBody(client.sendJson("POST", url, body), TokenResponse.class);
        if (response.getTokenValue() == null) {
            throw new IOException("No access_token in the answer of POST " + url);
        }
        return response;
    }

    /**
     * POST api/v1/tokens/verify: whether Access accepts the token, with its claims or the reason.
     */
    public TokenVerifyResult verify(String token) throws IOException {
        ObjectNode body = JsonUtils.getInstance().createObjectNode();
        body.put("token", token);
        return AccessClient.readBody(client.sendJson("POST", client.getServerUrl() + "/api/v1/tokens/verify", body),
                TokenVerifyResult.class);
    }
}
