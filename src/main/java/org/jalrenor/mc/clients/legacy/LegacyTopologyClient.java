/*
 * Builds a synthetic two-service topology from the service IDs returned by the legacy Artifactory
 * and Access clients. The two ID futures are combined. Once both arrive, a TopologyResponse is
 * assembled with both services HEALTHY on one placeholder node, serialized to JSON bytes and
 * passed with the response object to the shared TopologyMapper. A failure in either lookup or in
 * the assembly goes to the caller's callback through CompletableFutureUtils.handleErrors, together
 * with the stubbed Access URL and the caller's stack trace.
 */
package org.jalrenor.mc.clients.legacy;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jalrenor.access.rest.topology.ServiceInfoResponse;
import org.jalrenor.access.rest.topology.TopologyResponse;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdServiceRestUrlResolver;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.topology.Service;
import org.jalrenor.mc.clients.topology.Topology;
import org.jalrenor.mc.clients.topology.TopologyClient;
import org.jalrenor.mc.clients.topology.TopologyMapper;
import org.jalrenor.mc.clients.utils.CompletableFutureUtils;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceType;
import org.mapstruct.factory.Mappers;

public class LegacyTopologyClient implements TopologyClient {
    private static final TopologyMapper MAPPER = Mappers.getMapper(TopologyMapper.class);
    /**
     * Uses the reserved .invalid top-level domain, which never resolves, so this placeholder
     * address cannot reach a real host.
     */
    private static final String FAKE_NODE_IP = "fakeAddress.invalid";
    /**
     * Both services get this node ID, so the resulting topology puts them on a single node.
     */
    private static final String FAKE_NODE_ID = "legacy";

    private final LegacyArtifactoryClient legacyArtifactoryClient;
    private final LegacyAccessClient legacyAccessClient;
    private final JpdServiceRestUrlResolver restUrlResolver;

    public LegacyTopologyClient(JpdBaseUrl jpdBaseUrl, JpdUrlResolverFactory jpdUrlResolverFactory, LegacyArtifactoryClient legacyArtifactoryClient, LegacyAccessClient legacyAccessClient) {
        // The URL is a fake one, used only for error reporting.
        this.restUrlResolver = jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ACCESS, "/topology?stubbedBy=jfmc");
        this.legacyArtifactoryClient = legacyArtifactoryClient;
        this.legacyAccessClient = legacyAccessClient;
    }

    @Override
    public CompletableFuture<Topology> getTopology(RestCallback<Topology> callback) {
        // Captured on the calling thread because the combining step runs asynchronously on another
        // thread, whose stack would not show the caller; handleErrors receives it for error
        // reporting.
        StackTraceElement[] originalStacktrace = Thread.currentThread().getStackTrace();

        // Both lookups are requested before they are combined, so neither waits for the other to
        // be started.
        CompletableFuture<ServiceId> artifactoryServiceIdFuture = legacyArtifactoryClient.getServiceId();
        CompletableFuture<ServiceId> accessServiceIdFuture = legacyAccessClient.getServiceId();

        // The lambda runs only when both lookups complete normally; if either fails, it is skipped
        // and the failure passes straight to whenComplete.
        return artifactoryServiceIdFuture.thenCombineAsync(accessServiceIdFuture, (artifactoryServiceId, accessServiceId) -> {
            TopologyResponse topologyResponse = TopologyResponse.builder()
                    .services(
                            List.of(
                                    ServiceInfoResponse.builder()
                                            .state(Service.State.HEALTHY.name())
                                            .endpoints(Collections.emptyList())
                                            .ip(FAKE_NODE_IP)
                                            .nodeId(FAKE_NODE_ID)
                                            .serviceId(artifactoryServiceId.getFormattedString())
                                            .build(),
                                    ServiceInfoResponse.builder()
                                            .state(Service.State.HEALTHY.name())
                                            .endpoints(Collections.emptyList())
                                            .ip(FAKE_NODE_IP)
                                            .nodeId(FAKE_NODE_ID)
                                            .serviceId(accessServiceId.getFormattedString())
                                            .build()
                            )
                    )
                    .build();
            // The mapper gets both the response and its JSON serialization; with no HTTP body
            // here, the bytes are produced from the synthetic response itself.
            return MAPPER.map(topologyResponse, JsonUtils.getInstance().valueToByteArray(topologyResponse));
        }).whenComplete(CompletableFutureUtils.handleErrors(callback, restUrlResolver, originalStacktrace));
    }
}
