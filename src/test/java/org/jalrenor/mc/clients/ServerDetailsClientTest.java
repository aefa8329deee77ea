/*
 * Checks the server details provider against a live endpoint, a refused port, a legacy URL and a
 * silent socket. A reachable platform URL yields ServerDetailsResult.platform() after a ping to
 * the router path. A refused connection and a read timeout both come back as connection failures
 * inside the result, not as thrown errors. A legacy URL is rejected with IllegalArgumentException.
 */
package org.jalrenor.mc.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;

import org.jalrenor.mc.clients.details.ServerDetailsResult;
import org.junit.jupiter.api.Test;

class ServerDetailsClientTest {

    @Test
    void pingsTheRouterOfAPlatformJpd() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            DefaultServerDetailsClientProvider provider = new DefaultServerDetailsClientProvider(env.executor,
                    new JpdUrlResolverFactory(env.jpd.getBaseUrl()), 5_000);
            assertEquals(ServerDetailsResult.platform(), provider.get(env.remoteUrl()).serverDetails());
            assertEquals("/router/api/v1/system/ping", env.jpd.getRequests().get(0).path());

            ServerDetailsResult failed = provider.get(JpdBaseUrl.ofPlatform("http://127.0.0.1:" + closedPort())).serverDetails();
            assertEquals(ServerDetailsResult.Status.CONNECTION_FAILED, failed.getStatus());
            assertEquals("Unreachable URL", failed.getMessage());
            assertThrows(IllegalArgumentException.class, () -> provider.get(JpdBaseUrl.ofLegacy(env.jpd.getBaseUrl())));

            // a router that accepts the connection but never answers within the wait
            try (ServerSocket silent = new ServerSocket(0)) {
                // The same setup with 200 instead of 5_000 as the last argument makes the wait on
                // the silent socket end in a read timeout.
                ServerDetailsResult timedOut = new DefaultServerDetailsClientProvider(env.executor,
                        new JpdUrlResolverFactory(env.jpd.getBaseUrl()), 200)
                        .get(JpdBaseUrl.ofPlatform("http://127.0.0.1:" + silent.getLocalPort())).serverDetails();
                assertEquals(ServerDetailsResult.connectionFailed("Read timed out"), timedOut);
            }
        }
    }

    /**
     * Returns a port whose socket is already closed by the time the caller uses it, so nothing
     * listens on it.
     */
    static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
