/*
 * Reads topologies from a paired remote and checks both the parsed services and the filtering of
 * heartbeats. The first test compares the returned topology with the one handed to the success
 * callback and with its raw JSON. The second fixes the server clock so that heartbeat ages are
 * exact, then checks which entries survive.
 */
package org.jalrenor.mc.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jalrenor.jpd.standin.StandInModel.TopologyEntry;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.topology.Service;
import org.jalrenor.mc.clients.topology.Topology;
import org.jalrenor.primitives.ServiceType;
import org.junit.jupiter.api.Test;

class TopologyClientTest {

    @Test
    void readsTheTopologyOfAPairedRemote() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            AtomicReference<Topology> heard = new AtomicReference<>();
            Topology topology = env.pairedRemote().topology()
                    .getTopology(RestCallbacks.delegate(heard::set, error -> { })).get();
            String artifactory = env.jpd.serviceId(ServiceType.ARTIFACTORY);
            Service service = topology.getServices().stream()
                    .filter(s -> s.getServiceId().equals(artifactory)).findFirst().orElseThrow();
            assertEquals(Service.State.HEALTHY, service.getState());
            assertEquals("jpd-node-1", service.getNodeId());
            assertEquals(15, topology.getServices().size());
            assertTrue(new String(topology.getRaw(), StandardCharsets.UTF_8).contains("\"service_id\":\"" + artifactory + "\""));
            assertEquals(topology, heard.get());
            // An empty builder leaves raw null, and toString prints it last.
            assertTrue(Topology.builder().build().toString().endsWith("raw=null)"));
        }
    }

    @Test
    void dropsStaleHeartbeatsAndKeepsTheNewestOfDuplicates() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            Instant now = Instant.now();
            // The fixed clock makes each heartbeat's age exactly the offset given below, in
            // milliseconds.
            env.jpd.setClock(Clock.fixed(now, ZoneOffset.UTC));
            long t = now.toEpochMilli();
            // Worked through: s1 on n1 is 70 s old and is dropped. s1 on n2 keeps the 10 s entry
            // over the 50 s one. s2 on n1 keeps the 5 s entry even though the 20 s one follows it.
            // s2 on n2 has no rival. So an age of 50 s is kept, 70 s is not, and list order does
            // not decide.
            env.jpd.setTopology(List.of(
                    entry("s1", "n1", "stale", t - 70_000),
                    entry("s1", "n2", "old", t - 50_000),
                    entry("s1", "n2", "new", t - 10_000),
                    entry("s2", "n1", "new", t - 5_000),
                    entry("s2", "n1", "old", t - 20_000),
                    entry("s2", "n2", "other", t - 20_000)));
            Topology topology = env.pairedRemote().topology().getTopology(RestCallbacks.noop()).get();
            Set<String> kept = topology.getServices().stream()
                    .map(s -> s.getNodeId() + "/" + s.getServiceId() + "/" + s.getVersion()).collect(Collectors.toSet());
            assertEquals(Set.of("n2/s1/new", "n1/s2/new", "n2/s2/other"), kept);
        }
    }

    /**
     * Every entry is healthy on the same host, so only the IDs, version and heartbeat vary.
     */
    private static TopologyEntry entry(String serviceId, String nodeId, String version, long heartbeat) {
        return new TopologyEntry(serviceId, nodeId, "127.0.0.1", "HEALTHY", version, null, heartbeat);
    }
}
