package org.jalrenor.mc.clients;

import static org.jalrenor.mc.clients.ArtifactoryClientsTest.await;
import static org.jalrenor.mc.clients.ArtifactoryClientsTest.into;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.jalrenor.jpd.standin.StandInModel.ProxySettings;
import org.jalrenor.jpd.standin.StandInModel.ReceivedRequest;
import org.jalrenor.mc.clients.proxy.ProxyChangedEventHandler;
import org.jalrenor.mc.clients.rest.Proxy;
import org.jalrenor.mc.clients.utils.ProxyUpdater;
import org.jalrenor.mc.jdbc.repositories.ProxyRepositoryFacade;
import org.junit.jupiter.api.Test;

class ProxyTest {

    @Test
    void readsTheProxyOfTheLocalJpd() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            LocalJpdClient local = env.joinLocal();
            assertEquals(Optional.empty(), localProxy(local));
            env.jpd.setProxy(new ProxySettings("main", "proxy.example.com", 3128, "user", "secret", "nt-host", "corp"));
            // Every proxy field, credentials, NT host and domain included, is expected to map one
            // to one.
            assertEquals(Optional.of(org.jalrenor.mc.clients.proxy.Proxy.builder().key("main").host("proxy.example.com")
                    .port(3128).username("user").password("secret").ntHost("nt-host").domain("corp").build()), localProxy(local));
        }
    }

    private static Optional<org.jalrenor.mc.clients.proxy.Proxy> localProxy(LocalJpdClient local) throws Exception {
        // The callback-style call is bridged into a future with into and then read with await.
        CompletableFuture<Optional<org.jalrenor.mc.clients.proxy.Proxy>> proxy = new CompletableFuture<>();
        local.proxy().getProxyFromLocalJpd(into(proxy));
        return await(proxy);
    }

    @Test
    void remoteAndLegacyCallsGoThroughTheStoredProxy() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            env.sql("INSERT INTO mc_proxy (proxy_id, host, port, username, password) VALUES (1, '127.0.0.1', ?, 'pu', 'pp')",
                    env.jpd.getPort());
            env.pairedRemote().version().getVersion();
            LegacyClient legacy = env.clients.getLegacy(JpdBaseUrl.ofLegacy(env.jpd.getBaseUrl()));
            legacy.initTokens("admin", "password");
            legacy.version().getVersion();
            List<ReceivedRequest> requests = env.jpd.getRequests();
            // One version request comes from the remote client and one from the legacy client.
            assertEquals(2, requests.stream().filter(r -> r.path().equals("/artifactory/api/system/version")).count());
            assertTrue(requests.stream().allMatch(ReceivedRequest::proxied));
        }
    }

    @Test
    void proxyChangesSwitchCachedClients() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            RemoteJpdClient remote = env.pairedRemote();
            LegacyClient legacy = env.clients.getLegacy(JpdBaseUrl.ofLegacy(env.jpd.getBaseUrl()));
            legacy.initTokens("admin", "password");
            // Before any proxy row exists, no request has been proxied.
            assertEquals(0, env.jpd.getProxiedRequestCount());

            env.sql("INSERT INTO mc_proxy (proxy_id, host, port) VALUES (1, '127.0.0.1', ?)", env.jpd.getPort());
            // Notifying the handler must make the already cached remote and legacy clients pick up
            // the new row; every request after this point is expected to be proxied.
            new ProxyChangedEventHandler(new ProxyRepositoryFacade(env.dataSource), env.clients).proxyChange();
            int before = env.jpd.getRequests().size();
            callRemoteAndLegacy(remote, legacy);
            assertEquals(List.of(true), proxiedFlagsFrom(env, before));
            assertEquals(List.of("s1"), env.jpd.getFullSyncs());

            // Clearing the proxy on the clients directly must switch the same cached clients back
            // to direct calls.
            env.clients.updateProxy(null);
            before = env.jpd.getRequests().size();
            callRemoteAndLegacy(remote, legacy);
            assertEquals(List.of(false), proxiedFlagsFrom(env, before));
        }
    }

    private static void callRemoteAndLegacy(RemoteJpdClient remote, LegacyClient legacy) throws Exception {
        remote.version().getVersion();
        remote.federation().invokeFullSync("s1");
        legacy.version().getVersion();
    }

    /**
     * The distinct proxied flags of the requests received from the index on (3 requests at least).
     */
    private static List<Boolean> proxiedFlagsFrom(JpdTestEnvironment env, int from) {
        List<ReceivedRequest> requests = env.jpd.getRequests();
        // At least the three calls made by callRemoteAndLegacy must have arrived. A single
        // distinct flag then means every one of them was proxied, or none was.
        assertTrue(requests.size() - from >= 3);
        return requests.subList(from, requests.size()).stream().map(ReceivedRequest::proxied).distinct().toList();
    }

    @Test
    void proxyUpdaterReportsOnlyChanges() {
        Proxy proxy = Proxy.builder().host("proxy.example.com").port(3128).build();
        CachingProxyProvider provider = new CachingProxyProvider(() -> Optional.of(proxy));
        // A proxy with the same host and port as the cached one is no change, so update returns
        // false. A different port is a change and replaces the cached value.
        assertFalse(ProxyUpdater.update(provider, Proxy.builder().host("proxy.example.com").port(3128).build()));
        assertTrue(ProxyUpdater.update(provider, Proxy.builder().host("proxy.example.com").port(8080).build()));
        assertEquals(8080, provider.getProxy().orElseThrow().getPort());
        // Clearing counts as a change once; clearing again while the provider is already empty
        // does not.
        assertTrue(ProxyUpdater.update(provider, null));
        assertEquals(Optional.empty(), provider.getProxy());
        assertFalse(ProxyUpdater.update(provider, null));
        // Setting a proxy again after empty is a change, and the provider then holds that proxy.
        assertTrue(ProxyUpdater.update(provider, proxy));
        assertEquals(Optional.of(proxy), provider.getProxy());
    }
}
