/*
 * Fetches the cluster topology from the access service over REST and turns the reply into a
 * Topology. getTopology hands a GET call to the executor with deserializeTopologyResponse as its
 * deserializer. That method parses the JSON body and passes it, with the server's Date header,
 * through TopologyRestResponseFixer to drop stale and duplicate service entries. It then maps the
 * result with TopologyMapper, so the filtered services and the full unfiltered body bytes both end
 * up in the Topology.
 */
package org.jalrenor.mc.clients.topology;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.rest.topology.TopologyResponse;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.common.util.IOUtils;
import org.jalrenor.primitives.ServiceType;
import org.mapstruct.factory.Mappers;

@Slf4j
@RequiredArgsConstructor
public class JpdTopologyClient implements TopologyClient {

    /**
     * Resolved once per class by MapStruct, which finds TopologyMapperImpl by its naming
     * convention.
     */
    private static final TopologyMapper MAPPER = Mappers.getMapper(TopologyMapper.class);

    private final JpdBaseUrl jpdBaseUrl;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final RestExecutor callExecutor;

    @Override
    public CompletableFuture<Topology> getTopology(RestCallback<Topology> callback) {
        // The caller's callback is passed along unchanged, and the enriched query flag is part of
        // the fixed path resolved for the ACCESS service type.
        return callExecutor.execute(RestCall
                .builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ACCESS,
                        "/api/v1/topology?enriched=true"))
                .deserializer(this::deserializeTopologyResponse)
                .callback(callback)
                .build());
    }

    private Topology deserializeTopologyResponse(RestCallResponse response) {
        try {
            // The body is read into bytes once so the same array can be both parsed and kept as
            // the raw copy in the Topology.
            byte[] bytes = IOUtils.readBytes(response.getResponseBodyAsStream());
            TopologyResponse topologyResponse = JsonUtils.getInstance().readValue(bytes, TopologyResponse.class);
            // The Date header measures heartbeat ages against the server's clock rather than this
            // process's clock; a missing or unparsable value makes the fixer use zero.
            String serverTime = response.getHeader("Date");
            return MAPPER.map(new TopologyRestResponseFixer(serverTime, topologyResponse).fix(), bytes);
        } catch (IOException e) {
            // Read or parse failures are wrapped as unrecoverable rather than returned as an empty
            // topology.
            throw new UnrecoverableClientException(e);
        }
    }

}
