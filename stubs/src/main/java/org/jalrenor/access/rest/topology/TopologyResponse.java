/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.rest.topology;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Body of GET api/v1/topology: {"services":[...]}.
 */
@Value
@Builder
@Jacksonized
public class TopologyResponse {
    List<ServiceInfoResponse> services;
}
