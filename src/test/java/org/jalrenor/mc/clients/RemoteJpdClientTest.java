/*
 * Drives one remote client through joining and pairing, checking each returned token by its
 * decoded claims. Joining with the environment's join key yields a token whose subject is
 * MC_SERVICE_ID and whose scope is admin. Pairing with a pairing token yields a token scoped to
 * service trust, which replaceAccessToken stores under the remote URL and the ACCESS type, where
 * the test reads it back.
 */
package org.jalrenor.mc.clients;

import static org.jalrenor.mc.clients.JpdTestEnvironment.claims;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceType;
import org.junit.jupiter.api.Test;

class RemoteJpdClientTest {

    @Test
    void joinsPairsAndStoresTheAccessToken() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            RemoteJpdClient remote = env.clients.getRemote(env.remoteUrl());
            JsonNode joined = claims(remote.join(env.jpd.getJoinKey()));
            assertEquals(JpdTestEnvironment.MC_SERVICE_ID, joined.path("sub").asText());
            assertEquals("applied-permissions/admin", joined.path("scp").asText());

            String generic = remote.pairWithAccess(env.jpd.createPairingToken("mission-control"));
            assertEquals("service-trust:mission-control", claims(generic).path("scp").asText());
            remote.replaceAccessToken(generic);
            assertEquals(generic, env.storedToken(env.remoteUrl(), ServiceType.ACCESS).orElseThrow());
            assertEquals(ServiceId.of(env.jpd.serviceId(ServiceType.ACCESS)), remote.getAccessServiceIdUnauthenticated());
        }
    }
}
