/*
 * Stand-in for a JPD (a platform deployment: Artifactory, Access, router and the other
 * platform services), not the real product: a plain HTTP server for tests and the example,
 * answering, in the URL layout of the shared contract, the endpoints that this project's clients
 * and the Access client stand-in call. Its state is in memory; what it answers comes from that
 * state and from the requests it was sent.
 */
package org.jalrenor.jpd.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jalrenor.jpd.standin.StandInModel.ClusterEvent;
import org.jalrenor.jpd.standin.StandInModel.License;
import org.jalrenor.jpd.standin.StandInModel.LicenseBody;
import org.jalrenor.jpd.standin.StandInModel.LifecycleLink;
import org.jalrenor.jpd.standin.StandInModel.PdnUsage;
import org.jalrenor.jpd.standin.StandInModel.ProxySettings;
import org.jalrenor.jpd.standin.StandInModel.ReceivedRequest;
import org.jalrenor.jpd.standin.StandInModel.Replication;
import org.jalrenor.jpd.standin.StandInModel.ReplicationJob;
import org.jalrenor.jpd.standin.StandInModel.Repository;
import org.jalrenor.jpd.standin.StandInModel.TopologyEntry;
import org.jalrenor.jpd.standin.StandInModel.TrustedKey;
import org.jalrenor.primitives.ServiceType;

/**
 * A running JPD stand-in on 127.0.0.1 and a free port. Every service sits under its context on the
 * base URL (/access, /artifactory, /router, /mc, ...), which is also the legacy layout. Protected
 * endpoints take a bearer token issued here (good signature, not expired, not revoked) or basic
 * auth of its admin or non-admin user. A request in absolute form (as sent to an HTTP proxy) is
 * counted as proxied and served when it targets this server, else answered 502.
 * <p>
 * Seeded defaults: version "7.77.7", one cluster licence bound to its node, a topology built from
 * its own services (plus router registrations), saas false, users admin/password and reader/password.
 */
public final class JpdStandIn implements AutoCloseable {

    static final String LICENSE_TYPE_SUFFIX_ENTERPRISE = "E";
    private static final DateTimeFormatter VALID_THROUGH = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);

    private static final Map<ServiceType, String> ID_PREFIXES = new EnumMap<>(Map.ofEntries(
            Map.entry(ServiceType.ACCESS, "jfac"),
            Map.entry(ServiceType.ARTIFACTORY, "jfrt"),
            Map.entry(ServiceType.DISTRIBUTION, "jfds"),
            Map.entry(ServiceType.MISSION_CONTROL, "jfmc"),
            Map.entry(ServiceType.XRAY, "jfxr"),
            Map.entry(ServiceType.ROUTER, "jfrou"),
            Map.entry(ServiceType.INSIGHT_SERVER, "jfisv"),
            Map.entry(ServiceType.FRONT_END, "jffe"),
            Map.entry(ServiceType.PIPELINES, "jfpip"),
            Map.entry(ServiceType.EVENT, "jfevt"),
            Map.entry(ServiceType.METADATA, "jfmd"),
            Map.entry(ServiceType.JFCONNECT, "jfcon"),
            Map.entry(ServiceType.REPLICATOR, "jfxfer"),
            Map.entry(ServiceType.INTEGRATION, "jfint"),
            Map.entry(ServiceType.OBSERVABILITY, "jfob"),
            Map.entry(ServiceType.TRACKER, "jftrk")));

    private final StandInState state = new StandInState();
    private final Map<ServiceType, String> serviceIds = new EnumMap<>(ServiceType.class);
    private final String joinKey;
    private final StandInTokens tokens;
    private final HttpServer server;
    private final ExecutorService executor;

    private JpdStandIn() throws IOException {
        SecureRandom random = new SecureRandom();
        ID_PREFIXES.forEach((type, prefix) -> serviceIds.put(type, prefix + "@" + randomHex(random, 13)));
        joinKey = randomHex(random, 32);
        tokens = new StandInTokens(serviceIds.get(ServiceType.ACCESS), this::getClock);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "jpd-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", new StandInRoutes(this, state, tokens));
    }

    /**
     * Starts a stand-in with fresh ids, join key, token secret and seeded state.
     */
    public static JpdStandIn start() {
        try {
            JpdStandIn standIn = new JpdStandIn();
            String seededHash = sha1Hex("stand-in licence of " + standIn.serviceId(ServiceType.ACCESS));
            standIn.state.licenses.add(new License("Enterprise", validThrough(standIn.getClock()), "JPD stand-in",
                    seededHash + LICENSE_TYPE_SUFFIX_ENTERPRISE, StandInState.NODE_ID,
                    standIn.getBaseUrl() + "artifactory", false));
            standIn.server.start();
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the JPD stand-in", e);
        }
    }

    /**
     * "http://127.0.0.1:<port>/".
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The join key: 64 hex characters.
     */
    public String getJoinKey() {
        return joinKey;
    }

    /**
     * The id of one of its services, e.g. "jfrt@<random>"; every type but UNKNOWN has one.
     */
    public String serviceId(ServiceType serviceType) {
        String serviceId = serviceIds.get(serviceType);
        if (serviceId == null) {
            throw new IllegalArgumentException("No service id for " + serviceType);
        }
        return serviceId;
    }

    // ---- tokens

    /**
     * A token signed here; scope is space-separated; expiresInSeconds 0 gives a token that never expires.
     */
    public String issueToken(String subject, String scope, long expiresInSeconds) {
        return tokens.issue(subject, scope, null, expiresInSeconds, Map.of());
    }

    /**
     * A pairing token (scope "pairing:<useCase>", claim "base_url" = this base URL), as made by
     * POST .../api/v1/service_trust/pairing/<useCase>.
     */
    public String createPairingToken(String useCase) {
        long lifetime;
        synchronized (state) {
            lifetime = state.tokenLifetimeSeconds;
        }
        return tokens.issue(serviceId(ServiceType.ACCESS), "pairing:" + useCase, null, lifetime,
                Map.of("base_url", getBaseUrl()));
    }

    /**
     * From now on the token is refused (401) and verified as revoked.
     */
    public void revoke(String token) {
        tokens.revoke(token);
    }

    /**
     * Lifetime of the tokens from the join, the service-trust exchange and pairing token creation.
     */
    public void setTokenLifetimeSeconds(long seconds) {
        synchronized (state) {
            state.tokenLifetimeSeconds = seconds;
        }
    }

    // ---- setup

    /**
     * The clock of token times, licence dates and topology heartbeats. The JDK server always sends
     * the real time as Date header, so topology heartbeats are sent shifted by (real time - this
     * clock): their age against the Date header is their age against this clock.
     */
    public void setClock(Clock clock) {
        synchronized (state) {
            state.clock = clock;
        }
    }

    public Clock getClock() {
        synchronized (state) {
            return state.clock;
        }
    }

    public void setAdminUser(String username, String password) {
        synchronized (state) {
            state.adminUser = username;
            state.adminPassword = password;
        }
    }

    public void setNonAdminUser(String username, String password) {
        synchronized (state) {
            state.userName = username;
            state.userPassword = password;
        }
    }

    public void setVersion(String version, String revision) {
        synchronized (state) {
            state.version = version;
            state.revision = revision;
        }
    }

    /**
     * The licences and the shape of GET /artifactory/api/system/licenses; the first licence is the
     * current one, whose licenseHash /api/system/version reports.
     */
    public void setLicenses(LicenseBody body, List<License> licenses) {
        synchronized (state) {
            state.licenseBody = body;
            state.licenses = new ArrayList<>(licenses);
        }
    }

    public List<License> getLicenses() {
        synchronized (state) {
            return List.copyOf(state.licenses);
        }
    }

    /**
     * Null makes GET .../platform/saas answer 404.
     */
    public void setSaas(Boolean saas) {
        synchronized (state) {
            state.saas = saas;
        }
    }

    /**
     * The configured base_url; null leaves it out.
     */
    public void setBaseUrlConfig(String baseUrl) {
        synchronized (state) {
            state.baseUrlConfig = baseUrl;
        }
    }

    /**
     * The security flag hide_unauthorized_resources; null leaves it out.
     */
    public void setHideUnauthorizedResources(Boolean hide) {
        synchronized (state) {
            state.hideUnauthorizedResources = hide;
        }
    }

    /**
     * Null (the default) makes GET .../platform/proxies/jfrt answer 404.
     */
    public void setProxy(ProxySettings proxy) {
        synchronized (state) {
            state.proxy = proxy;
        }
    }

    /**
     * Null (the default) makes GET /artifactory/api/retention/link answer 404.
     */
    public void setLifecycleLink(LifecycleLink lifecycleLink) {
        synchronized (state) {
            state.lifecycleLink = lifecycleLink;
        }
    }

    /**
     * The JSON text answered by GET /artifactory/api/system/edge/status; null (the default) answers 404.
     */
    public void setEdgeStatus(String json) {
        synchronized (state) {
            state.edgeStatusJson = json;
        }
    }

    /**
     * The usedSpace text of GET /artifactory/api/storageinfo, e.g. "3.5 GB".
     */
    public void setUsedSpace(String usedSpace) {
        synchronized (state) {
            state.usedSpace = usedSpace;
        }
    }

    public void setEntitlements(Collection<String> entitlementNames) {
        synchronized (state) {
            state.entitlements = new HashSet<>(entitlementNames);
        }
    }

    /**
     * The PDN usage of REPLICATOR or TRACKER; null (the default) answers 404.
     */
    public void setPdnUsage(ServiceType service, PdnUsage usage) {
        synchronized (state) {
            state.pdnUsages.put(service, usage);
        }
    }

    /**
     * The topology entries; null (the default) answers its own services and router registrations
     * with a fresh heartbeat.
     */
    public void setTopology(List<TopologyEntry> entries) {
        synchronized (state) {
            state.topology = entries == null ? null : new ArrayList<>(entries);
        }
    }

    public void setReplications(List<Replication> replications) {
        synchronized (state) {
            state.replications = new ArrayList<>(replications);
        }
    }

    public void setReplicationJobs(List<ReplicationJob> jobs) {
        synchronized (state) {
            state.replicationJobs = new ArrayList<>(jobs);
        }
    }

    public void setRepositories(List<Repository> repositories) {
        synchronized (state) {
            state.repositories = new ArrayList<>(repositories);
        }
    }

    /**
     * An Access project; the used projects count is the number of projects held.
     */
    public void addProject(String projectKey, String name) {
        synchronized (state) {
            state.projects.put(projectKey, name);
        }
    }

    /**
     * Federation validate_server accepts this URL (a trailing slash does not matter).
     */
    public void trustFederationUrl(String url) {
        synchronized (state) {
            state.trustedFederationUrls.add(StandInRoutes.withoutTrailingSlash(url));
        }
    }

    public void setFederationConfigYaml(String yaml) {
        synchronized (state) {
            state.federationConfigYaml = yaml;
        }
    }

    // ---- what it was sent

    public List<String> getDeployedLicenseKeys() {
        synchronized (state) {
            return List.copyOf(state.deployedLicenseKeys);
        }
    }

    public List<TrustedKey> getTrustedKeys() {
        synchronized (state) {
            return List.copyOf(state.trustedKeys);
        }
    }

    public List<JsonNode> getUsageReports() {
        synchronized (state) {
            return List.copyOf(state.usageReports);
        }
    }

    /**
     * The last max_total_projects sent; null before any.
     */
    public Integer getProjectLimit() {
        synchronized (state) {
            return state.projectLimit;
        }
    }

    public String getFederationConfigYaml() {
        synchronized (state) {
            return state.federationConfigYaml;
        }
    }

    /**
     * The server names of the full syncs asked for, in order.
     */
    public List<String> getFullSyncs() {
        synchronized (state) {
            return List.copyOf(state.fullSyncs);
        }
    }

    /**
     * The base URLs paired with the given service for the use case.
     */
    public List<String> getPairings(ServiceType service, String useCase) {
        synchronized (state) {
            return List.copyOf(state.pairings.getOrDefault(StandInRoutes.pairingKey(service, useCase), List.of()));
        }
    }

    /**
     * Resource name to the entity as sent, for a project and resource type such as "DESTINATION".
     */
    public Map<String, JsonNode> getProjectResources(String projectKey, String resourceType) {
        synchronized (state) {
            return new LinkedHashMap<>(state.projectResources.getOrDefault(projectKey, Map.of())
                    .getOrDefault(resourceType, Map.of()));
        }
    }

    /**
     * The current router registrations, bodies as sent.
     */
    public List<JsonNode> getRouterRegistrations() {
        synchronized (state) {
            return List.copyOf(state.routerRegistrations.values());
        }
    }

    public List<ClusterEvent> getClusterEvents() {
        synchronized (state) {
            return List.copyOf(state.clusterEvents);
        }
    }

    public int getProxiedRequestCount() {
        synchronized (state) {
            return state.proxiedRequestCount;
        }
    }

    /**
     * Every request received, in order.
     */
    public List<ReceivedRequest> getRequests() {
        synchronized (state) {
            return List.copyOf(state.requests);
        }
    }

    // ---- helpers shared with the routes

    /**
     * The types whose services appear in the default topology: all but UNKNOWN and MISSION_CONTROL
     * (which appears through its router registration).
     */
    List<ServiceType> ownTopologyServices() {
        List<ServiceType> types = new ArrayList<>(serviceIds.keySet());
        types.remove(ServiceType.MISSION_CONTROL);
        return types;
    }

    /**
     * A licence made from a deployed key: its hash is the SHA-1 of the key plus the Enterprise suffix.
     */
    License licenseOf(String key, boolean cluster, Clock clock) {
        String hash = sha1Hex(key);
        return new License("Enterprise", validThrough(clock), "Licensee " + hash.substring(0, 8),
                hash + LICENSE_TYPE_SUFFIX_ENTERPRISE, cluster ? "Not in use" : null, cluster ? "Not in use" : null,
                false);
    }

    private static String validThrough(Clock clock) {
        return LocalDate.now(clock).plusYears(1).format(VALID_THROUGH);
    }

    private static String sha1Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(SecureRandom random, int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }
}
