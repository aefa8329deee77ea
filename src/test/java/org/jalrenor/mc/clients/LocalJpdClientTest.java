package org.jalrenor.mc.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import org.jalrenor.access.client.AccessClientHttpException;
import org.jalrenor.jpd.standin.JpdStandIn;
import org.jalrenor.jpd.standin.StandInModel.ClusterEvent;
import org.jalrenor.mc.clients.auth.AuthClient;
import org.jalrenor.mc.clients.auth.InvalidTokenException;
import org.jalrenor.mc.clients.projects.ProjectResourceEntity;
import org.jalrenor.mc.clients.projects.ProjectResourceEntity.SharedProject;
import org.jalrenor.mc.clients.projects.SharedProjectClient;
import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.rest.UnreachableException;
import org.jalrenor.mc.environment.BuildInfos;
import org.jalrenor.mc.opentracing.Tracer;
import org.jalrenor.primitives.JpdHash;
import org.jalrenor.primitives.Membership;
import org.jalrenor.primitives.NodeId;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceType;
import org.junit.jupiter.api.Test;
import org.mapstruct.factory.Mappers;

class LocalJpdClientTest {

    /**
     * Build info passed to join in the tests that call join directly instead of through joinLocal.
     */
    private static final BuildInfos BUILD = new BuildInfos("tests", "1.0.0", "1");

    @Test
    void joinsStoresTokenAndHashRegistersAndUnregisters() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            env.jpd.setTokenLifetimeSeconds(4); // the joined token expires before the watcher's first look
            LocalJpdClient local = env.joinLocal();
            // Raised right after the join so that the rejoined token outlives the rest of the
            // test.
            env.jpd.setTokenLifetimeSeconds(3600);
            String accessId = env.jpd.serviceId(ServiceType.ACCESS);
            String token = env.storedToken(JpdBaseUrl.local(), ServiceType.ACCESS).orElseThrow();
            // The stored token is verified through the client's own Auth client and must name this
            // management service as subject.
            assertEquals(JpdTestEnvironment.MC_SERVICE_ID, local.auth().verify(token).getSubject());
            // Row 1 is the home JPD, because joinLocal registers it first; its hash is expected to
            // be the Access service id passed through JpdHash.ofUnhashed.
            try (Connection connection = env.dataSource.getConnection();
                 ResultSet row = connection.createStatement().executeQuery("SELECT jpd_hash FROM mc_jpd WHERE jpd_id = 1")) {
                assertTrue(row.next());
                assertEquals(JpdHash.ofUnhashed(accessId).getValue(), row.getString(1));
            }
            // Exactly one router registration is expected, carrying this service id and the port
            // 8080 that was given to join.
            List<JsonNode> registrations = env.jpd.getRouterRegistrations();
            assertEquals(1, registrations.size());
            assertEquals(JpdTestEnvironment.MC_SERVICE_ID, registrations.get(0).path("service_id").asText());
            assertEquals(8080, registrations.get(0).path("local_endpoints").path(0).path("port").asInt());
            assertEquals(env.jpd.getBaseUrl() + "access", local.getResolvedJoinUrl());
            // Polls every 100 ms, for up to 20 seconds, until the stored Access token differs from
            // the joined one, which shows the short-lived token was replaced by a rejoin.
            long deadline = System.currentTimeMillis() + 20_000;
            while (env.storedToken(JpdBaseUrl.local(), ServiceType.ACCESS).orElseThrow().equals(token)
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            // Exactly two join requests are expected: the first join and one rejoin.
            assertEquals(2, env.requests("/access/api/v1/system/join"));
            assertFalse(token.equals(env.storedToken(JpdBaseUrl.local(), ServiceType.ACCESS).orElseThrow()));
            local.unregister(); // through the Access client of the first join, now holding the rejoined token
            // Unregistering removes the router registration made at join.
            assertTrue(env.jpd.getRouterRegistrations().isEmpty());
        }
    }

    @Test
    void mapsJoinFailures() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            LocalJpdClient local = env.clients.getLocal();
            // A key of 64 non-hex characters is expected to fail as a bad token. A key of 64 hex
            // characters that is not the join key is expected to end in ForbiddenException.
            assertThrows(BadTokenJpdException.class, () -> local.join("zz".repeat(32), 8080, BUILD, 0));
            assertThrows(ForbiddenException.class, () -> local.join("ab".repeat(32), 8080, BUILD, 0));
            // The mapper is expected to turn an Access HTTP 403 into a ForbiddenException, given
            // the resolver for the local Access service.
            assertInstanceOf(ForbiddenException.class, Mappers.getMapper(AccessExceptionMapper.class).map(
                    new AccessClientHttpException(403, "denied", ""), new JpdUrlResolverFactory(env.jpd.getBaseUrl())
                            .create(JpdBaseUrl.local(), ServiceType.ACCESS)));
            // A second JpdClients uses the same database but points at a closed port, so the join
            // cannot connect and UnreachableException is expected. The try closes it before the
            // environment's own clients.
            try (JpdClients unreachable = new JpdClients(env.dataSource,
                    new JpdUrlResolverFactory("http://127.0.0.1:" + ServerDetailsClientTest.closedPort() + "/"),
                    JpdTestEnvironment.TIMEOUTS, new HaConfig(2, 0), () -> new NodeId("n"),
                    () -> ServiceId.of(JpdTestEnvironment.MC_SERVICE_ID), env.executor, env.executor, new Tracer(),
                    Clock.systemUTC(), Duration.ofMinutes(10))) {
                assertThrows(UnreachableException.class,
                        () -> unreachable.getLocal().join(env.jpd.getJoinKey(), 8080, BUILD, 0));
            }
            // None of the failed joins may leave a router registration behind.
            assertTrue(env.jpd.getRouterRegistrations().isEmpty());
        }
    }

    @Test
    void verifiesTokensOnAccess() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment(); JpdStandIn other = JpdStandIn.start()) {
            AuthClient auth = env.joinLocal().auth();
            // The space-separated scope string becomes a list of two permissions, and the token
            // records the subject and the Access service id.
            AuthClient.Token verified = auth.verify(env.jpd.issueToken("user1", "applied-permissions/user api:*", 60));
            assertEquals(new AuthClient.Token("user1", env.jpd.serviceId(ServiceType.ACCESS),
                    List.of("applied-permissions/user", "api:*")), verified);
            String revoked = env.jpd.issueToken("user1", "applied-permissions/user", 60);
            env.jpd.revoke(revoked);
            assertEquals("Token was revoked", assertThrows(InvalidTokenException.class, () -> auth.verify(revoked)).getMessage());
            String foreign = other.issueToken("user1", "applied-permissions/user", 60);
            assertEquals("Token was not issued by this JPD",
                    assertThrows(InvalidTokenException.class, () -> auth.verify(foreign)).getMessage());
        }
    }

    @Test
    void sharesJpdDestinationsWithProjects() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            env.jpd.addProject("p1", "Project 1");
            env.jpd.addProject("p2", "Project 2");
            SharedProjectClient projects = env.joinLocal().sharedProject();
            // jpd-a is shared with p2 and with a key "gone" that was never added as a project;
            // jpd-b is shared with all projects.
            projects.shareJpdWithProjects("p1", new ProjectResourceEntity("jpd-a",
                    Set.of(SharedProject.builder().projectKey("p2").build(), SharedProject.builder().projectKey("gone").build()), false));
            projects.shareJpdWithProjects("p1", new ProjectResourceEntity("jpd-b", Set.of(), true));
            JsonNode sent = env.jpd.getProjectResources("p1", "DESTINATION").get("jpd-b");
            assertEquals("SHARED_WITH_ALL", sent.path("resource_status").asText());

            Map<String, ProjectResourceEntity> destinations = projects.fetchJpdDestinationsForProject("p1");
            assertEquals(Set.of("jpd-a", "jpd-b"), destinations.keySet());
            ProjectResourceEntity a = destinations.get("jpd-a");
            assertFalse(a.isSharedWithAllProjects());
            // Only "Project 2" comes back for jpd-a: the unknown "gone" key yields no named
            // project.
            assertEquals(List.of("Project 2"), a.getSharedProjects().stream().map(SharedProject::getProjectName).toList());
            assertEquals(new ProjectResourceEntity("jpd-b", Set.of(), true), destinations.get("jpd-b"));

            projects.removeProjectResource("p1", "jpd-a");
            assertEquals(Set.of("jpd-b"), env.jpd.getProjectResources("p1", "DESTINATION").keySet());
        }
    }

    /**
     * Event payload for firesClusterEvent; its simple class name is expected as the event name and
     * its field as the body.
     */
    record NodeAdded(String name) {
    }

    @Test
    void firesClusterEventToEveryNode() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            // The membership names two nodes, so one event per node is expected.
            env.joinLocal().internal().fireClusterEvent(new Membership(Set.of(new NodeId("n1"), new NodeId("n2"))),
                    new NodeAdded("n3"));
            // Delivery may finish after fireClusterEvent returns, so the test polls for up to 5
            // seconds until two events arrive.
            long deadline = System.currentTimeMillis() + 5_000;
            while (env.jpd.getClusterEvents().size() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            List<ClusterEvent> events = env.jpd.getClusterEvents();
            // Routes are compared as a set, so the delivery order does not matter.
            assertEquals(Set.of("n1", "n2"), Set.copyOf(events.stream().map(ClusterEvent::routeTo).toList()));
            for (ClusterEvent event : events) {
                assertEquals("NodeAdded", event.eventName());
                assertEquals("n3", event.body().path("name").asText());
            }
        }
    }
}
