package org.jalrenor.mc.clients;

import static org.jalrenor.mc.clients.JpdTestEnvironment.claims;
import static org.jalrenor.primitives.ServiceType.ACCESS;
import static org.jalrenor.primitives.ServiceType.ARTIFACTORY;
import static org.jalrenor.primitives.ServiceType.TRACKER;
import static org.jalrenor.primitives.ServiceType.XRAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jalrenor.jpd.standin.StandInModel.PdnUsage;
import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.common.util.JwtTokenUtils;
import org.junit.jupiter.api.Test;

class AuthorizationTest {

    private static final String OAUTH_TOKEN = "/access/api/v1/oauth/token";
    private static final String VERSION = "/artifactory/api/system/version";

    @Test
    void createsAPerServiceTokenLazilyAndReusesIt() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            JpdBaseUrl url = env.remoteUrl();
            env.registerJpd(url);
            RemoteJpdClient remote = env.clients.getRemote(url);
            // Joins by hand rather than through pairedRemote, so the token requests made so far
            // can be counted first.
            remote.replaceAccessToken(remote.join(env.jpd.getJoinKey()));
            long created = env.requests(OAUTH_TOKEN);
            // Two calls, but the assertions below allow one token request: the first call creates
            // the Artifactory token and the second reuses it.
            remote.version().getVersion();
            remote.version().getVersion();
            String token = env.storedToken(url, ARTIFACTORY).orElseThrow();
            String artifactory = env.jpd.serviceId(ARTIFACTORY);
            // The new token's scope must be the Artifactory service id followed by ":admin api:*",
            // and its audience that service id.
            assertEquals(artifactory + ":admin api:*", claims(token).get("scp").asText());
            assertEquals(artifactory, claims(token).get("aud").asText());
            assertEquals(created + 1, env.requests(OAUTH_TOKEN));
            // Both version requests must carry the same stored bearer token.
            assertEquals(List.of("Bearer " + token, "Bearer " + token), env.jpd.getRequests().stream()
                    .filter(r -> r.path().equals(VERSION)).map(r -> r.header("Authorization")).collect(Collectors.toList()));
        }
    }

    @Test
    void reusesThePairingScopeAccessTokenForOtherServices() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            env.registerJpd(env.remoteUrl());
            env.pairedRemote().version().getVersion();
            // After pairing, Artifactory must reuse the stored ACCESS token rather than request a
            // token of its own.
            assertEquals(env.storedToken(env.remoteUrl(), ACCESS), env.storedToken(env.remoteUrl(), ARTIFACTORY));
            assertEquals(0, env.requests(OAUTH_TOKEN));
        }
    }

    @Test
    void renewsAPairingScopeAccessTokenOnlyWhenItExpiresWithinTheThreshold() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            env.jpd.setTokenLifetimeSeconds(300); // below the 10-minute threshold of the environment
            RemoteJpdClient remote = env.pairedRemote();
            String nearExpiry = env.storedToken(env.remoteUrl(), ACCESS).orElseThrow();
            env.jpd.setTokenLifetimeSeconds(3600);
            // The stored token expires in 300 seconds, so this call must renew it. The new token
            // gets the 3600-second lifetime and keeps the pairing scope.
            remote.topology().getTopology(RestCallbacks.noop()).get();
            String renewed = env.storedToken(env.remoteUrl(), ACCESS).orElseThrow();
            assertNotEquals(nearExpiry, renewed);
            assertTrue(JwtTokenUtils.hasMcPairingScope(renewed));
            // The renewed token is far from expiry, so this call must leave the stored token as it
            // is.
            remote.topology().getTopology(RestCallbacks.noop()).get();
            assertEquals(Optional.of(renewed), env.storedToken(env.remoteUrl(), ACCESS));
            assertEquals(2, env.requests("/access/api/v1/service_trust/exchange")); // pairing + one renewal
        }
    }

    @Test
    void exchangesThePairingScopeTokenForPdnOnlyForOldTrackers() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            JpdBaseUrl url = env.remoteUrl();
            env.registerJpd(url);
            env.jpd.setPdnUsage(TRACKER, new PdnUsage(1, 2, List.of(), List.of(), null));
            RemoteJpdClient remote = env.pairedRemote();
            // A Tracker at version 1.5.9 must get a token exchanged for the mission-control-pdn
            // scope.
            env.sql("UPDATE mc_jpd_service SET version = ? WHERE service_type = ?", "1.5.9", "TRACKER");
            remote.trackerPdnUsageClient().get(RestCallbacks.noop()).get();
            assertEquals("service-trust:mission-control-pdn", claims(env.storedToken(url, TRACKER).orElseThrow()).get("scp").asText());

            // At 1.6.0 and with the stored Tracker token deleted, the Tracker must instead reuse
            // the ACCESS token; so the cut lies between 1.5.9 and 1.6.0.
            env.sql("UPDATE mc_jpd_service SET version = ? WHERE service_type = ?", "1.6.0", "TRACKER");
            env.sql("DELETE FROM mc_jpd_token WHERE service_type = ?", "TRACKER");
            remote.trackerPdnUsageClient().get(RestCallbacks.noop()).get();
            assertEquals(env.storedToken(url, ACCESS), env.storedToken(url, TRACKER));
        }
    }

    @Test
    void createsALocalAccessTokenWhenNoneIsStored() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            env.joinLocal();
            String joined = env.storedToken(JpdBaseUrl.local(), ACCESS).orElseThrow();
            // Deleting the stored ACCESS token forces the local client to create one on its next
            // call.
            env.sql("DELETE FROM mc_jpd_token WHERE service_type = ?", "ACCESS");
            env.clients.getLocal().topology().getTopology(RestCallbacks.noop()).get();
            String created = env.storedToken(JpdBaseUrl.local(), ACCESS).orElseThrow();
            assertNotEquals(joined, created);
            // The created token's subject must be the Mission Control service id and its audience
            // the JPD's Access service id.
            assertEquals(JpdTestEnvironment.MC_SERVICE_ID, claims(created).get("sub").asText());
            assertEquals(env.jpd.serviceId(ACCESS), claims(created).get("aud").asText());
        }
    }

    @Test
    void forbiddenClearsServiceTokensAndRetriesExceptForAccess() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            JpdBaseUrl url = env.remoteUrl();
            RemoteJpdClient remote = env.pairedRemote();
            String access = env.storedToken(url, ACCESS).orElseThrow();
            // A revoked token stored for Artifactory and Xray makes the first version call get
            // refused.
            String refused = env.jpd.issueToken(JpdTestEnvironment.MC_SERVICE_ID, "applied-permissions/admin", 0);
            env.jpd.revoke(refused);
            for (String type : List.of("ARTIFACTORY", "XRAY")) {
                env.sql("INSERT INTO mc_jpd_token (jpd_base_url, service_type, token_value) VALUES (?, ?, ?)",
                        url.getRawValue(), type, refused);
            }
            remote.version().getVersion();
            // Two version requests: the refused one and its retry.
            assertEquals(2, env.requests(VERSION));
            // After the refusal, Artifactory must hold the ACCESS token and Xray's refused token
            // must be gone, not replaced.
            assertEquals(Optional.of(access), env.storedToken(url, ARTIFACTORY));
            assertEquals(Optional.empty(), env.storedToken(url, XRAY));

            env.jpd.revoke(access);
            // When the Access service itself refuses, the call must fail at once: one OAuth
            // request, no retry.
            assertThrows(ForbiddenException.class, () -> remote.token().createToken(List.of("a:read"), "jfrt@aud", 0));
            assertEquals(1, env.requests(OAUTH_TOKEN));
            // The refused ACCESS and Artifactory tokens must stay stored.
            assertEquals(Optional.of(access), env.storedToken(url, ACCESS));
            assertEquals(Optional.of(access), env.storedToken(url, ARTIFACTORY));
        }
    }
}
