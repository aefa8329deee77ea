/*
 * Broadcasts a cluster event to every node of a membership by issuing one asynchronous JSON POST
 * per node id through the shared RestExecutor. Each request targets the local Mission Control base
 * URL, uses the event's simple class name as the last path segment, and carries the node id in a
 * routing header; outcomes are only logged by the callback.
 */
package org.jalrenor.mc.clients.internal;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.primitives.Membership;
import org.jalrenor.primitives.ServiceType;

@Slf4j
@AllArgsConstructor
public class InternalClient {
    private final RestExecutor callExecutor;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;

    /**
     * Sends a fire-and-forget HTTP REST request to each node of the membership to notify it about a cluster event.
     */
    public void fireClusterEvent(Membership membership, Object clusterEvent)  {
        // Computed once outside the loop and used as the endpoint selector, so renaming an event
        // class changes the URL, e.g. a class NodeJoined posts to
        // /api/internal/v1/events/NodeJoined.
        final String clusterEventSimpleClassName = clusterEvent.getClass().getSimpleName();

        membership.getNodeIds().forEach(nodeId -> {
            // The result of execute is not inspected, so per-node failures are reported only
            // through the callback's warning log.
            callExecutor.execute(RestCall.builder()
                    .httpMethod(RestCall.Method.POST)
                    .contentType("application/json")
                    .restUrlResolver(jpdUrlResolverFactory.create(
                            JpdBaseUrl.local(),
                            ServiceType.MISSION_CONTROL,
                            "/api/internal/v1/events/" + clusterEventSimpleClassName))
                    .extraHeaders(Map.of("X-JFrog-Route-To", nodeId.getImpl()))
                    .body(clusterEvent)
                    .callback(RestCallbacks.delegate(entity -> log.debug("Submitted cluster event {} on node {}",
                            clusterEventSimpleClassName,
                            nodeId.getImpl()),
                            error -> log.warn("Failed to submit cluster event {} on node {}",
                                    clusterEventSimpleClassName,
                                    nodeId.getImpl(),
                                    error)))
                    .build());
        });
    }
}
