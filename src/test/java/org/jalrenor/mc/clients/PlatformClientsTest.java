package org.jalrenor.mc.clients;

import static org.jalrenor.mc.clients.ArtifactoryClientsTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.jpd.standin.StandInModel.PdnMonth;
import org.jalrenor.jpd.standin.StandInModel.PdnUsage;
import org.jalrenor.jpd.standin.StandInModel.PdnYear;
import org.jalrenor.mc.clients.federation.EntityTypeDto;
import org.jalrenor.mc.clients.federation.FederationClient;
import org.jalrenor.mc.clients.federation.FederationConfigDto;
import org.jalrenor.mc.clients.federation.YamlUtils;
import org.jalrenor.mc.clients.pdn.PdnUsageReport;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.clients.servicetrust.PairingResponse;
import org.jalrenor.mc.clients.servicetrust.ServiceTrustClient;
import org.jalrenor.primitives.ServiceType;
import org.junit.jupiter.api.Test;

class PlatformClientsTest {

    @Test
    void federationThroughTheAccessClient() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            FederationClient federation = env.joinLocal().federation();
            // Only this URL is trusted, so the check answers true for it and false for the other
            // host.
            env.jpd.trustFederationUrl("https://trusted.example.com/");
            assertTrue(federation.checkTrustworthyFor(new URL("https://trusted.example.com/")));
            assertFalse(federation.checkTrustworthyFor(new URL("https://other.example.com/")));

            // The YAML holds custom-key, a key outside the known config fields, to check that it
            // survives a pull and push.
            env.jpd.setFederationConfigYaml("federation:\n  custom-key: kept\n  outbound:\n    entity-types-to-sync: [users]\n"
                    + "    servers:\n      - name: s1\n        url: http://s1.example.com/\n");
            FederationConfigDto config = federation.pullFederationConfig();
            assertEquals("http://s1.example.com/", config.getFederation().getOutbound().getServers().iterator().next().getUrl());
            // The config is edited before pushing, so the round trip must carry the edit as well
            // as the unchanged fields.
            config.getFederation().getOutbound().setEntityTypesToSync(EntityTypeDto.all());
            federation.pushFederationConfig(config);
            // The pushed YAML is parsed back and must equal the pushed config, with custom-key
            // kept among the extraneous properties.
            FederationConfigDto pushed = YamlUtils.readValue(env.jpd.getFederationConfigYaml(), FederationConfigDto.class);
            assertEquals(config, pushed);
            assertEquals("kept", pushed.getFederation().getExtraneousProperties().get("custom-key"));

            federation.invokeFullSync("s1");
            assertEquals(List.of("s1"), env.jpd.getFullSyncs());
        }
    }

    @Test
    void untrustedOnlyFor401VerificationFailures() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            // no Access token: Access answers 401 Unauthorized, which is an error, not "untrusted"
            FederationClient unpaired = env.clients.getRemote(env.remoteUrl()).federation();
            assertThrows(UnrecoverableClientException.class, () -> unpaired.checkTrustworthyFor(new URL("https://other.example.com/")));
        }
    }

    @Test
    void countsAndLimitsProjects() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            env.jpd.addProject("p1", "Project 1");
            env.jpd.addProject("p2", "Project 2");
            RemoteJpdClient remote = env.pairedRemote();
            // Two projects were added, so the used count is expected to be Optional.of(2).
            assertEquals(Optional.of(2), await(remote.projects().getUsedProjectsCount(RestCallbacks.noop())));
            await(remote.projects().updateProjectLimit(RestCallbacks.noop(), 7));
            assertEquals(7, env.jpd.getProjectLimit());
        }
    }

    @Test
    void readsReplicatorAndTrackerPdnUsage() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            // The Replicator usage has no service id of its own, while the Tracker usage names
            // "jftrk@other".
            env.jpd.setPdnUsage(ServiceType.REPLICATOR, new PdnUsage(1000L, 42L, List.of(new PdnMonth(2024, 5, 40L)),
                    List.of(new PdnYear(2024, 42L)), null));
            env.jpd.setPdnUsage(ServiceType.TRACKER, new PdnUsage(2000L, 7L, List.of(), List.of(), "jftrk@other"));
            RemoteJpdClient remote = env.pairedRemote();
            assertEquals(PdnUsageReport.builder().collectTimestamp(1000L).downloadSize(42L)
                            .months(List.of(PdnUsageReport.Month.of(2024, 5, 40L))).years(List.of(PdnUsageReport.Year.of(2024, 42L)))
                            .serviceId(env.jpd.serviceId(ServiceType.REPLICATOR)).build(),
                    await(remote.pdnUsage().get(RestCallbacks.noop())));
            assertEquals(PdnUsageReport.builder().collectTimestamp(2000L).downloadSize(7L).months(List.of()).years(List.of())
                    .serviceId("jftrk@other").build(), await(remote.trackerPdnUsageClient().get(RestCallbacks.noop())));
        }
    }

    @Test
    void readsEntitlements() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            env.jpd.setEntitlements(List.of("pdn", "federation"));
            // The entitlement list comes back as a set, so order does not count.
            assertEquals(Set.of("pdn", "federation"), await(env.pairedRemote().entitlement().getEntitlements(RestCallbacks.noop())));
        }
    }

    @Test
    void pairsListsAndUnpairsAService() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            ServiceTrustClient serviceTrust = env.joinLocal().serviceTrust();
            String useCase = "mission-control";
            await(serviceTrust.doPair(ServiceType.JFCONNECT, useCase, env.jpd.createPairingToken(useCase), RestCallbacks.noop()));
            assertEquals(List.of(env.jpd.getBaseUrl()), env.jpd.getPairings(ServiceType.JFCONNECT, useCase));
            assertEquals(List.of(new PairingResponse(env.jpd.getBaseUrl())),
                    await(serviceTrust.getPairings(ServiceType.JFCONNECT, useCase, RestCallbacks.noop())));

            // Unpairing by that same base URL empties the listing for this service and use case.
            await(serviceTrust.unpairJpd(ServiceType.JFCONNECT, useCase, env.jpd.getBaseUrl(), RestCallbacks.noop()));
            assertEquals(List.of(), await(serviceTrust.getPairings(ServiceType.JFCONNECT, useCase, RestCallbacks.noop())));
        }
    }
}
