/*
 * Tests three things: how JpdClients picks and caches one client per base URL, how JpdBaseUrl
 * normalizes and compares URLs, and the URL each JpdUrlResolverFactory layout builds for a service
 * and path.
 */
package org.jalrenor.mc.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.jalrenor.primitives.ServiceType;
import org.junit.jupiter.api.Test;

class JpdClientsTest {

    @Test
    void routesAndCachesOneClientPerUrl() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            JpdClients clients = env.clients;
            JpdBaseUrl remote = env.remoteUrl();
            JpdBaseUrl legacy = JpdBaseUrl.ofLegacy(env.jpd.getBaseUrl());
            RemoteJpdClient client = clients.getRemote(remote);
            // An uppercase scheme and a missing trailing slash must still reach the same cached
            // client, so lookups go by the normalized URL.
            assertSame(client, clients.get(JpdBaseUrl.create("HTTP://127.0.0.1:" + env.jpd.getPort(), false)));
            assertSame(clients.getLegacy(legacy), clients.get(legacy));
            assertSame(clients.getLocal(), clients.get(JpdBaseUrl.local()));
            assertTrue(JpdBaseUrl.local().isLocal());
            // The local URL is only served by getLocal; getRemote and getLegacy must reject it.
            assertThrows(IllegalArgumentException.class, () -> clients.getRemote(JpdBaseUrl.local()));
            assertThrows(IllegalArgumentException.class, () -> clients.getLegacy(JpdBaseUrl.local()));
            assertThrows(InvalidJpdBaseUrlException.class, () -> JpdBaseUrl.ofPlatform("not a url"));
            assertThrows(InvalidJpdBaseUrlException.class, () -> JpdBaseUrl.ofLegacy("ftp://host/"));

            // Keeping the set that holds the URL leaves its cached client in place.
            clients.keepOnly(Set.of(remote));
            assertSame(client, clients.getRemote(remote));
            // An empty set must evict the remote client, so the next getRemote builds a new
            // instance.
            clients.keepOnly(Set.of());
            RemoteJpdClient renewed = clients.getRemote(remote);
            assertNotSame(client, renewed);
            assertSame(clients.getLegacy(legacy), clients.get(legacy));
            // Closing must also drop the cache, so the next lookup builds another client.
            clients.close();
            assertNotSame(renewed, clients.getRemote(remote));
        }
    }

    @Test
    void normalizesUrls() throws Exception {
        JpdBaseUrl url = JpdBaseUrl.ofPlatform("HTTP://Jpd.Example:80/Base?x=1");
        // The scheme and host are lowercased, the default port 80 and the query dropped, and a
        // trailing slash added, but the path's case is kept.
        assertEquals("http://jpd.example/Base/", url.getRawValue());
        assertEquals(url, JpdBaseUrl.ofPlatform("http://jpd.example/Base/"));
        assertEquals(JpdBaseUrl.ofPlatform("https://h:443"), JpdBaseUrl.ofPlatform("https://h/"));
        // A non-default port must keep the URLs distinct.
        assertNotEquals(JpdBaseUrl.ofPlatform("http://h:8080/"), JpdBaseUrl.ofPlatform("http://h/"));
        // A platform URL and a legacy URL with the same raw value must not be equal.
        assertNotEquals(url, JpdBaseUrl.ofLegacy("http://jpd.example/Base/"));
        assertEquals(JpdBaseUrl.ofLegacy("http://h/"), JpdBaseUrl.create("http://h", true));
    }

    @Test
    void resolvesPlatformLegacyAndLocalLayouts() throws Exception {
        JpdUrlResolverFactory factory = new JpdUrlResolverFactory("http://router:8082/");
        JpdBaseUrl platform = JpdBaseUrl.ofPlatform("http://h:1/jpd");
        JpdBaseUrl legacy = JpdBaseUrl.ofLegacy("http://h:1/");
        // The platform layout puts the service name after the base path. A leading slash on the
        // path is optional, as the Xray case shows.
        assertEquals("http://h:1/jpd/artifactory/api/system/version",
                url(factory.create(platform, ServiceType.ARTIFACTORY, "/api/system/version")));
        assertEquals("http://h:1/jpd/xray/api/v1/x", url(factory.create(platform, ServiceType.XRAY, "api/v1/x")));
        assertEquals("http://h:1/jpd/access", url(factory.create(platform, ServiceType.ACCESS)));
        // The legacy layout puts the service name straight after the legacy base URL.
        assertEquals("http://h:1/access/api/v1/system/service",
                url(factory.create(legacy, ServiceType.ACCESS, "/api/v1/system/service")));
        assertEquals("http://h:1/artifactory", url(factory.create(legacy, ServiceType.ARTIFACTORY)));
        // ROUTER has no legacy layout, and the failure must surface from getURL, not from create.
        assertThrows(IllegalArgumentException.class, () -> factory.create(legacy, ServiceType.ROUTER, "/x").getURL());
        // A local URL resolves against the router URL given to the factory, with "mc" as the
        // Mission Control prefix.
        assertEquals("http://router:8082/mc/api/x",
                url(factory.create(JpdBaseUrl.local(), ServiceType.MISSION_CONTROL, "/api/x")));
        // A gRPC target is host and port only, with no scheme or path.
        assertEquals("router:8082", factory.toGrpcTarget(JpdBaseUrl.local()));
        assertEquals("h:1", factory.toGrpcTarget(legacy));
    }

    private static String url(JpdServiceRestUrlResolver resolver) {
        return resolver.getURL().toString();
    }
}
