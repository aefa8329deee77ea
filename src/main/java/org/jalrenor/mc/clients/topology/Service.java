/*
 * Immutable description of one service instance on a node: its identity, address, health state,
 * version, revision and endpoints, which default to an empty list.
 */
package org.jalrenor.mc.clients.topology;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@EqualsAndHashCode
@ToString
public final class Service {
    private final String serviceId;
    private final String nodeId;
    private final String ip;
    private final State state;
    private final String version;
    private final String revision;
    @Builder.Default
    private final List<Endpoint> endpoints = new ArrayList<>();

    /**
     * Filled from the response's state string through Enum.valueOf, so incoming values must match
     * these names exactly.
     */
    public enum State {
        SERVICE_STATE_UNSPECIFIED,
        HEALTHY,
        SHUTTING_DOWN,
        UNHEALTHY,
        UNHEALTHY_PEER,
        UNRECOGNIZED
    }

}
