/*
 * MapStruct contract for turning access-service topology responses into this package's Topology,
 * Service and Endpoint values; collections are filled through adder methods where available, and
 * target properties with no source are left unset without a warning.
 */
package org.jalrenor.mc.clients.topology;

import org.jalrenor.access.rest.topology.ServiceInfoResponse;
import org.jalrenor.access.rest.topology.TopologyResponse;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;

@Mapper(collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED, unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface TopologyMapper {

    /**
     * The raw bytes come from the separate parameter, not from the response object.
     */
    @Mapping(target = "raw", source = "raw")
    Topology map(TopologyResponse topology, byte[] raw);

    Service map(ServiceInfoResponse serviceInfo);

    Endpoint map(ServiceInfoResponse.EndpointResponse endpoint);
}
