/*
 * Cleans a topology response before mapping. It drops service entries whose heartbeat is too old
 * relative to the server's response time and collapses repeated entries for the same node and
 * service. The constructor parses the HTTP Date header once into epoch milliseconds. fix then
 * filters, groups entries by node id plus service id, keeps the one with the latest heartbeat, and
 * returns a new response built with only the services list.
 */
package org.jalrenor.mc.clients.topology;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.rest.topology.ServiceInfoResponse;
import org.jalrenor.access.rest.topology.TopologyResponse;

@Slf4j
class TopologyRestResponseFixer {

    /**
     * Heartbeats up to 60,000 ms older than the server time are kept; the bound is inclusive.
     */
    private static final int MAX_AGE_HEARTBEAT = 60_000;
    /**
     * Matches the HTTP Date header layout, parsed with US day and month names.
     */
    private static final String SERVER_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";
    private final TopologyResponse topologyResponse;
    private final long accessServerResponseTime;

    TopologyRestResponseFixer(String serverTime, TopologyResponse topologyResponse) {
        this.topologyResponse = topologyResponse;
        this.accessServerResponseTime = parseServerTime(serverTime);
    }

    private long parseServerTime(String serverDateHeader) {
        try {
            DateTimeFormatter dateTimeFormatter =
                    DateTimeFormatter
                            .ofPattern(SERVER_DATE_PATTERN, Locale.US);
            return Instant.from(dateTimeFormatter.parse(serverDateHeader)).toEpochMilli();
        } catch (Exception e) {
            log.warn("Couldn't read server time from response", e);
            // On failure the time is zero, so any heartbeat of zero or later passes the age check.
            return 0L;
        }
    }

    TopologyResponse fix() {
        log.debug("Topology response: {}", topologyResponse);
        // A null response passes through as null, which the mapper then turns into a Topology with
        // no services when raw bytes are present.
        if (topologyResponse == null) {
            return null;
        }

        // filter responses with stale heartbeat timestamp
        // and keep only the most recent entry per node id and service id
        Map<String, ServiceInfoResponse> deduplicates = topologyResponse.getServices().stream()
                .filter(serviceInfoResponse -> filterValidHeartBeats(accessServerResponseTime, serviceInfoResponse))
                .collect(Collectors.toMap(
                        serviceResponse -> serviceResponse.getNodeId() + serviceResponse.getServiceId(),
                        Function.identity(),
                        this::deduplicate
                ));

        // Collectors.toMap gives no ordering guarantee, so the service order may differ from the
        // response.
        TopologyResponse topologyResponseFiltered = TopologyResponse.builder().services(new ArrayList<>(deduplicates.values())).build();
        log.debug("Topology response filtered: {}", topologyResponseFiltered);
        return topologyResponseFiltered;
    }

    private boolean filterValidHeartBeats(long accessServerResponseTime, ServiceInfoResponse serviceInfoResponse) {
        // Example: server time 1,000,000 and heartbeat 940,000 give an age of 60,000, and the
        // entry is kept; heartbeat 939,999 gives 60,001, and it is dropped. A heartbeat ahead of
        // the server time gives a negative age and is kept.
        boolean isYoungEnough = accessServerResponseTime - serviceInfoResponse.getLastHeartbeat() <= MAX_AGE_HEARTBEAT;
        if (!isYoungEnough) {
            log.debug("Filtering stale entry: {}", serviceInfoResponse);
        }
        return isYoungEnough;
    }

    private ServiceInfoResponse deduplicate(ServiceInfoResponse first, ServiceInfoResponse second) {
        log.debug("Pruning duplicate of serviceId/nodeId: {}/{} with heartbeats: {} and {}",
                first.getServiceId(), second.getNodeId(), first.getLastHeartbeat(), second.getLastHeartbeat());
        // toMap passes the entry already kept first and the newly seen one second, so on equal
        // heartbeats the later entry in the response wins; with heartbeats 7 and 5 the first is
        // kept.
        if (first.getLastHeartbeat() > second.getLastHeartbeat()) {
            return first;
        }

        return second;
    }

    /**
     * Returns the parsed server time, or zero when the header could not be read.
     */
    long getAccessServerResponseTime() {
        return accessServerResponseTime;
    }
}
