/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.rest.topology;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * One service instance of the topology, in snake_case JSON; lastHeartbeat is in epoch millis.
 */
@Value
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ServiceInfoResponse {
    String serviceId;
    String nodeId;
    String ip;
    String state;
    String version;
    String revision;
    long lastHeartbeat;
    List<EndpointResponse> endpoints;

    /**
     * An endpoint the service listens on.
     */
    @Value
    @Builder
    @Jacksonized
    public static class EndpointResponse {
        int port;
        boolean secure;
        List<String> paths;
    }
}
