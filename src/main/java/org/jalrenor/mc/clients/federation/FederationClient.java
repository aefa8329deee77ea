/*
 * Calls the Access service's federation features through AccessClientCallExecutor. It checks
 * whether a remote server can be verified, reads and writes the federation configuration, and
 * triggers a full sync. Each public method passes a lambda to the executor, which supplies the
 * access client. The configuration travels as YAML text inside a JSON object with one "config"
 * field. Pull decodes the JSON into AccessFederationConfigDto and then its YAML into
 * FederationConfigDto; push builds that JSON by hand. Unsuccessful raw REST calls become
 * AccessClientHttpException via mapRestCallError.
 */
package org.jalrenor.mc.clients.federation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClientHttpException;
import org.jalrenor.client.http.RestRequest;
import org.jalrenor.client.http.RestResponse;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.mc.clients.AccessClientCallExecutor;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.primitives.ServiceType;

@Slf4j
@RequiredArgsConstructor
public class FederationClient {

    /**
     * matches() requires the whole message to fit, so "Failed to verify server X status: 401"
     * qualifies, but the same text followed by anything after 401 does not.
     */
    private static final Pattern NOT_TRUSTWORTHY_MESSAGE_PATTERN = Pattern.compile("Failed to verify server .* status: 401");

    private final AccessClientCallExecutor accessClientCallExecutor;
    private final JpdBaseUrl jpdBaseUrl;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;

    /**
     * Returns false if the server verification fails with HTTP 401; any other error is rethrown.
     */
    public boolean checkTrustworthyFor(URL remoteBaseUrl) {
        return accessClientCallExecutor.execute(accessClient -> {
            try {
                // validateServer throws an AccessClientHttpException if the server cannot be verified
                accessClient.system().federation().validateServer(remoteBaseUrl.toString());
                return true;
            } catch (AccessClientHttpException e) {
                // Only a 401 verification message turns into false. If no error message in the
                // model matches the pattern, the original exception is rethrown out of the lambda.
                return e.getErrorsModel().getErrors().stream()
                        .filter(messageModel -> NOT_TRUSTWORTHY_MESSAGE_PATTERN.matcher(messageModel.getMessage()).matches()).findFirst()
                        .map(error -> false)
                        .orElseThrow(() -> e);
            }
        });
    }

    /**
     * Resolves the Access /api/v1/config URL on every call; pull and push both use it.
     */
    private String getFederationConfigUrl() {
        return jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ACCESS, "/api/v1/config")
                .getURL().toString();
    }

    public FederationConfigDto pullFederationConfig() {
        AccessFederationConfigDto responseDto = accessClientCallExecutor.execute(accessClient -> {
            RestRequest restRequest = RestRequest.get(getFederationConfigUrl()).build();
            RestResponse response = accessClient.restCall(restRequest);
            if (!response.isSuccessful()) {
                throw mapRestCallError(restRequest, response);
            }

            // A null body leaves the config null. That case is then reported through
            // mapRestCallError even though the status was successful.
            AccessFederationConfigDto accessFederationConfig = Optional.ofNullable(response.getBody())
                    .map(body -> JsonUtils.getInstance().readValue(body, AccessFederationConfigDto.class))
                    .orElse(null);

            if (accessFederationConfig == null) {
                throw mapRestCallError(restRequest, response);
            }

            return accessFederationConfig;
        });

        // YAML decoding runs after the executor call has returned. An IOException there becomes
        // UnrecoverableClientException.
        try {
            return responseDto.toAccessFederation();
        } catch (IOException e) {
            throw new UnrecoverableClientException("Cannot read YAML configuration", e);
        }
    }

    public void pushFederationConfig(FederationConfigDto config) {
        accessClientCallExecutor.execute(accessClient -> {
            // Builds {"config": "<yaml text>"}, the same shape AccessFederationConfigDto carries,
            // and sends it as a JSON PATCH.
            ObjectNode bodyNode = JsonUtils.getInstance().createObjectNode();
            try {
                bodyNode.put("config", YamlUtils.asString(config));
            } catch (JsonProcessingException e) {
                throw new UnrecoverableClientException("Cannot write YAML configuration", e);
            }

            RestRequest restRequest = RestRequest.patch(getFederationConfigUrl())
                    .contentType("application/json")
                    .body(JsonUtils.getInstance().valueToByteArray(bodyNode))
                    .build();

            RestResponse response = accessClient.restCall(restRequest);
            if (!response.isSuccessful()) {
                throw mapRestCallError(restRequest, response);
            }

            // The executor lambda must return a value, so null marks that there is no result.
            return null;
        });
    }

    public void invokeFullSync(String serverName) {
        accessClientCallExecutor.execute(accessClient -> {
            accessClient.system().federation().invokeFullSync(serverName);
            return null;
        });
    }

    /**
     * The exception carries the response status code and body text. Its message names the request
     * method, the path and the configured base URL, so the failing call can be identified.
     */
    private AccessClientHttpException mapRestCallError(RestRequest request, RestResponse restResponse) {
        String errorMessage = MessageFormat.format("Error occurred calling {0} {1} on {2}",
                request.getMethod(), request.getPath(), jpdBaseUrl.getRawValue());

        return new AccessClientHttpException(restResponse.getStatusCode(), errorMessage, restResponse.getBodyAsString());
    }
}
