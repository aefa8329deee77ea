/*
 * Hands out one client per JPD base URL. The local URL always maps to the single local client
 * built in the constructor. Legacy URLs map to a cached LegacyClient, and every other URL maps to
 * a cached RemoteJpdClient. Cached clients are created lazily on first request and reused
 * afterwards. keepOnly and close evict and close remote clients, close also closes the local
 * client, and updateProxy pushes a new proxy to every cached remote and legacy client.
 */
package org.jalrenor.mc.clients;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.rest.Proxy;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.opentracing.Tracer;
import org.jalrenor.primitives.NodeIdSupplier;
import org.jalrenor.primitives.ServiceIdSupplier;

@Slf4j
public class JpdClients implements AutoCloseable, LocalJpdClientProvider, LegacyClientProvider, RemoteJpdClientProvider, JpdClientProvider {

    private final DataSource dataSource;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final Timeouts timeouts;
    private final NodeIdSupplier nodeIdSupplier;
    private final ServiceIdSupplier jfmcServiceIdSupplier;
    private final Tracer tracer;
    private final RestExecutor remoteRestExecutor;

    /**
     * Remote clients keyed by base URL, filled by getRemote; this is the only map that remove,
     * keepOnly and close take entries out of.
     */
    private final Map<JpdBaseUrl, RemoteJpdClient> clients;
    /**
     * Legacy clients keyed by base URL, filled by getLegacy; entries stay here for the life of
     * this object.
     */
    private final Map<JpdBaseUrl, LegacyClient> legacyClients;
    private final LocalJpdClient localJpdClient;
    private final Clock clock;
    private final Duration refreshTokenThreshold;

    public JpdClients(DataSource dataSource,
                      JpdUrlResolverFactory jpdUrlResolverFactory,
                      Timeouts timeouts,
                      HaConfig haConfig,
                      NodeIdSupplier nodeIdSupplier,
                      ServiceIdSupplier jfmcServiceIdSupplier,
                      RestExecutor localRestExecutor,
                      RestExecutor remoteRestExecutor,
                      Tracer tracer,
                      Clock clock,
                      Duration refreshTokenThreshold) {
        this.dataSource = dataSource;
        this.nodeIdSupplier = nodeIdSupplier;
        this.jpdUrlResolverFactory = jpdUrlResolverFactory;
        this.timeouts = timeouts;
        this.jfmcServiceIdSupplier = jfmcServiceIdSupplier;
        this.tracer = tracer;
        this.clock = clock;
        this.refreshTokenThreshold = refreshTokenThreshold;
        this.clients = new ConcurrentHashMap<>();
        this.legacyClients = new ConcurrentHashMap<>();
        this.remoteRestExecutor = remoteRestExecutor;
        // The local client is built eagerly and shared by every getLocal call; it gets the local
        // RestExecutor, while cached clients get the remote one.
        this.localJpdClient = new LocalJpdClient(dataSource, nodeIdSupplier, jpdUrlResolverFactory, timeouts, haConfig, jfmcServiceIdSupplier, localRestExecutor, tracer, clock, refreshTokenThreshold);
    }

    @Override
    public JpdClient get(JpdBaseUrl jpdBaseUrl) {
        // Local is tested before legacy, so a URL that reports both is served by the local client.
        if (jpdBaseUrl.isLocal()) {
            return getLocal();
        }
        if (jpdBaseUrl.isLegacy()) {
            return getLegacy(jpdBaseUrl);
        }
        return getRemote(jpdBaseUrl);
    }

    @Override
    public LegacyClient getLegacy(JpdBaseUrl jpdBaseUrl) {
        if (jpdBaseUrl.isLocal()) {
            throw new IllegalArgumentException(jpdBaseUrl.getRawValue());
        }
        // computeIfAbsent on a ConcurrentHashMap creates at most one client per URL even under
        // concurrent calls, and the log line runs only on creation.
        return legacyClients.computeIfAbsent(jpdBaseUrl, url -> {
            log.debug("Creating new Legacy Client for {}", url.getRawValue());
            return new LegacyClient(dataSource, jpdUrlResolverFactory, url, jfmcServiceIdSupplier, remoteRestExecutor, timeouts, clock, refreshTokenThreshold);
        });
    }

    @Override
    public RemoteJpdClient getRemote(JpdBaseUrl jpdBaseUrl) {
        if (jpdBaseUrl.isLocal()) {
            throw new IllegalArgumentException(jpdBaseUrl.getRawValue());
        }
        // Same per-URL caching as getLegacy; a closed client never stays here because remove takes
        // it out of the map first.
        return clients.computeIfAbsent(jpdBaseUrl, url -> {
            log.debug("Creating new JPD Client for {}", url.getRawValue());
            return new RemoteJpdClient(dataSource, nodeIdSupplier, jpdUrlResolverFactory, url, timeouts, jfmcServiceIdSupplier, remoteRestExecutor, tracer, clock, refreshTokenThreshold);
        });
    }

    @Override
    public LocalJpdClient getLocal() {
        return localJpdClient;
    }

    private void remove(JpdBaseUrl jpdBaseUrl) {
        log.debug("Removing JPD Client for {}", jpdBaseUrl.getRawValue());
        // Removing before closing means a later getRemote for the same URL builds a fresh client
        // instead of returning the closed one.
        RemoteJpdClient jpdClient = clients.remove(jpdBaseUrl);
        if (jpdClient != null) {
            jpdClient.close();
        }
    }

    @Override
    public void close() {
        log.debug("Closing JPD clients...");
        // Iterates over a snapshot of the current keys, so each remote client present at that
        // moment is removed and closed.
        new ArrayList<>(clients.keySet()).forEach(this::remove);
        localJpdClient.close();
    }

    /**
     * For example, with remote clients cached for A, B and C and urlsToKeep {A}, B and C are
     * removed and closed; an empty set removes all remote clients, and legacy and local clients
     * are untouched.
     */
    public void keepOnly(Set<JpdBaseUrl> urlsToKeep) {
        log.debug("Running GC on JPD clients...");
        List<JpdBaseUrl> jpdBaseUrls = new ArrayList<>(clients.keySet());
        jpdBaseUrls.forEach(jpdBaseUrl -> {
            if (!urlsToKeep.contains(jpdBaseUrl)) {
                remove(jpdBaseUrl);
            }
        });
    }

    /**
     * Only clients already in the caches are updated; the local client is not, and clients created
     * later take their proxy from their own construction.
     */
    public void updateProxy(Proxy proxy) {
        clients.values().forEach(remoteJpdClient -> remoteJpdClient.updateProxy(proxy));
        legacyClients.values().forEach(legacyClient -> legacyClient.updateProxy(proxy));
    }
}
