/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client;

import java.io.IOException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.jalrenor.access.router.registration.RouterRegistrationData;
import org.jalrenor.client.http.RestResponse;

/**
 * The router's registration endpoint, at http://<grpcUrl>/router/api/v1/registration. Non-2xx
 * answers throw AccessClientHttpException, answers larger than grpcMaxInboundMessageSize
 * AccessClientException; IOException when the router cannot be reached.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class AccessRouterClient {

    private final AccessClient client;

    /**
     * Removes the registration; a 404 (not registered) throws AccessClientHttpException.
     */
    public void unregisterService(RouterRegistrationData data) throws IOException {
        send("DELETE", data);
    }

    void registerService(RouterRegistrationData data) throws IOException {
        send("POST", data);
    }

    String registrationUrl() {
        String grpcUrl = client.getGrpcUrl();
        if (grpcUrl == null || grpcUrl.isBlank()) {
            throw new IllegalStateException("No router address (grpcUrl) set on the Access client");
        }
        String base = grpcUrl.startsWith("http://") || grpcUrl.startsWith("https://") ? grpcUrl : "http://" + grpcUrl;
        return base.replaceAll("/+$", "") + "/router/api/v1/registration";
    }

    private void send(String method, RouterRegistrationData data) throws IOException {
        String url = registrationUrl();
        RestResponse response = client.sendJson(method, url, data);
        if (response.getBody() != null && response.getBody().length > client.getGrpcMaxInboundMessageSize()) {
            throw new AccessClientException("The answer of " + method + " " + url + " is larger than "
                    + client.getGrpcMaxInboundMessageSize() + " bytes");
        }
    }
}
