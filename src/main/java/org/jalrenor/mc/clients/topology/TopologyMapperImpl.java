/*
 * Implements TopologyMapper by copying fields by hand: the topology method walks the service list,
 * each service walks its endpoint list, and each level calls the per-element map methods. Null
 * inputs give null outputs at every level. Lists and the raw array are copied into new containers,
 * so later changes to the response objects don't reach the built values.
 */
package org.jalrenor.mc.clients.topology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalrenor.access.rest.topology.ServiceInfoResponse;
import org.jalrenor.access.rest.topology.TopologyResponse;

public class TopologyMapperImpl implements TopologyMapper {

    @Override
    public Topology map(TopologyResponse topology, byte[] raw) {
        // The result is null only when both arguments are null; a raw body alone still yields a
        // Topology with the default empty service list.
        if (topology == null && raw == null) {
            return null;
        } else {
            Topology.TopologyBuilder topologyBuilder = Topology.builder();
            if (topology != null) {
                // A null service list is passed on as null, which overrides the builder's empty
                // default.
                topologyBuilder.services(serviceInfoResponseListToServiceList(topology.getServices()));
            }

            if (raw != null) {
                topologyBuilder.raw(Arrays.copyOf(raw, raw.length));
            }

            return topologyBuilder.build();
        }
    }

    @Override
    public Service map(ServiceInfoResponse serviceInfo) {
        if (serviceInfo == null) {
            return null;
        } else {
            Service.ServiceBuilder service = Service.builder();
            service.serviceId(serviceInfo.getServiceId());
            service.nodeId(serviceInfo.getNodeId());
            service.ip(serviceInfo.getIp());
            if (serviceInfo.getState() != null) {
                // Enum.valueOf throws IllegalArgumentException for any string that is not one of
                // the State names, while a null state leaves the field null.
                service.state(Enum.valueOf(Service.State.class, serviceInfo.getState()));
            }

            service.version(serviceInfo.getVersion());
            service.revision(serviceInfo.getRevision());
            // Unlike paths in Endpoint, the endpoint list is set even when null, so a missing list
            // stays null instead of becoming empty.
            service.endpoints(endpointResponseListToEndpointList(serviceInfo.getEndpoints()));
            return service.build();
        }
    }

    @Override
    public Endpoint map(ServiceInfoResponse.EndpointResponse endpoint) {
        if (endpoint == null) {
            return null;
        } else {
            Endpoint.EndpointBuilder endpointBuilder = Endpoint.builder();
            endpointBuilder.port(endpoint.getPort());
            endpointBuilder.secure(endpoint.isSecure());
            List<String> paths = endpoint.getPaths();
            if (paths != null) {
                // Only a non-null list is set, so a missing paths list falls back to the
                // Endpoint's empty default.
                endpointBuilder.paths(new ArrayList<>(paths));
            }

            return endpointBuilder.build();
        }
    }

    protected List<Service> serviceInfoResponseListToServiceList(List<ServiceInfoResponse> serviceInfos) {
        if (serviceInfos == null) {
            return null;
        } else {
            List<Service> services = new ArrayList<>(serviceInfos.size());

            for (ServiceInfoResponse serviceInfoResponse : serviceInfos) {
                // Null elements map to null entries, so the output keeps the input's size and
                // order.
                services.add(this.map(serviceInfoResponse));
            }

            return services;
        }
    }

    protected List<Endpoint> endpointResponseListToEndpointList(List<ServiceInfoResponse.EndpointResponse> endpointResponses) {
        if (endpointResponses == null) {
            return null;
        } else {
            List<Endpoint> endpoints = new ArrayList<>(endpointResponses.size());

            for (ServiceInfoResponse.EndpointResponse endpointResponse : endpointResponses) {
                endpoints.add(this.map(endpointResponse));
            }

            return endpoints;
        }
    }
}
