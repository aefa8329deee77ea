package org.jalrenor.mc.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.jalrenor.mc.clients.legacy.ArtifactoryVersionParser;
import org.jalrenor.mc.clients.legacy.VersionStatus.Status;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.topology.Service;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceType;
import org.jalrenor.primitives.Version;
import org.junit.jupiter.api.Test;

class LegacyClientTest {

    @Test
    void initializesTokensAndReadsServiceIdsWithBasicAuth() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            JpdBaseUrl url = JpdBaseUrl.ofLegacy(env.jpd.getBaseUrl());
            LegacyClient legacy = env.clients.getLegacy(url);
            String artifactoryId = env.jpd.serviceId(ServiceType.ARTIFACTORY);
            String accessId = env.jpd.serviceId(ServiceType.ACCESS);
            // Only the "admin" user is expected to count as admin; the same password for "reader"
            // gives false.
            assertTrue(legacy.artifactory().isAdmin("admin", "password"));
            assertFalse(legacy.artifactory().isAdmin("reader", "password"));
            // The minted token's payload subject must be this management service's id, read by
            // decoding the token's middle part.
            assertEquals(JpdTestEnvironment.MC_SERVICE_ID,
                    JpdTestEnvironment.claims(legacy.artifactory().createAccessToken("admin", "password").getValue()).path("sub").asText());
            assertEquals(ServiceId.of(accessId), legacy.access().getServiceId("admin", "password"));

            legacy.initTokens("admin", "password");
            assertEquals(JpdTestEnvironment.MC_SERVICE_ID,
                    JpdTestEnvironment.claims(env.storedToken(url, ServiceType.ACCESS).orElseThrow()).path("sub").asText());
            assertEquals(artifactoryId,
                    JpdTestEnvironment.claims(env.storedToken(url, ServiceType.ARTIFACTORY).orElseThrow()).path("aud").asText());
            assertEquals(ServiceId.of(accessId), legacy.access().getServiceIdSync());
            // Topology is compared as a set of service ids, so the order of services does not
            // matter; exactly the Artifactory and Access ids are expected.
            assertEquals(Set.of(artifactoryId, accessId), Set.copyOf(legacy.topology().getTopology(RestCallbacks.noop())
                    .get().getServices().stream().map(Service::getServiceId).toList()));
        }
    }

    @Test
    void classifiesArtifactoryVersions() {
        // The bounds, traced: null means an unknown version, 7.0.0 counts as platform Artifactory,
        // and 6.2.0 up to 6.99.9 is a supported legacy service. 6.1.9, just below 6.2.0, is
        // unsupported.
        assertEquals(Status.LEGACY_SERVICE_UNKNOWN_VERSION, ArtifactoryVersionParser.versionStatus(null).getStatus());
        assertEquals(Status.ARTIFACTORY_FROM_PLATFORM, ArtifactoryVersionParser.versionStatus(new Version("7.0.0")).getStatus());
        assertEquals(Status.LEGACY_SERVICE, ArtifactoryVersionParser.versionStatus(new Version("6.2.0")).getStatus());
        assertEquals(Status.LEGACY_SERVICE, ArtifactoryVersionParser.versionStatus(new Version("6.99.9")).getStatus());
        assertEquals(Status.UNSUPPORTED_LEGACY_SERVICE, ArtifactoryVersionParser.versionStatus(new Version("6.1.9")).getStatus());
    }
}
