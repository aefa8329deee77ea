/*
 * Stand-in for a JPD (a platform deployment), not the real product: routing, authentication
 * and the endpoints of the JPD stand-in, written from the callers in this project and the shared
 * contract.
 */
package org.jalrenor.jpd.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jalrenor.jpd.standin.StandInModel.ClusterEvent;
import org.jalrenor.jpd.standin.StandInModel.License;
import org.jalrenor.jpd.standin.StandInModel.LicenseBody;
import org.jalrenor.jpd.standin.StandInModel.LifecycleLink;
import org.jalrenor.jpd.standin.StandInModel.PdnUsage;
import org.jalrenor.jpd.standin.StandInModel.ProxySettings;
import org.jalrenor.jpd.standin.StandInModel.ReceivedRequest;
import org.jalrenor.jpd.standin.StandInModel.Replication;
import org.jalrenor.jpd.standin.StandInModel.ReplicationJob;
import org.jalrenor.jpd.standin.StandInModel.TopologyEntry;
import org.jalrenor.jpd.standin.StandInModel.TrustedKey;
import org.jalrenor.primitives.ServiceType;

/**
 * Answers every request of the stand-in. A request is recorded, then handled under the state's
 * lock. JSON answers carry exactly the fields the reading classes of this project declare.
 */
final class StandInRoutes implements HttpHandler {

    static final String ADMIN_SCOPE = "applied-permissions/admin";
    static final String MC_SCOPE = "service-trust:mission-control";
    static final String MC_PDN_SCOPE = "service-trust:mission-control-pdn";

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String PLATFORM_CONFIG = "/api/system/configuration/platform/";
    private static final String SERVICE_TRUST = "/api/v1/service_trust/";
    private static final String PROJECTS = "/api/v1/projects/";

    static final Map<String, ServiceType> CONTEXTS = Map.ofEntries(
            Map.entry("access", ServiceType.ACCESS),
            Map.entry("artifactory", ServiceType.ARTIFACTORY),
            Map.entry("router", ServiceType.ROUTER),
            Map.entry("mc", ServiceType.MISSION_CONTROL),
            Map.entry("jfconnect", ServiceType.JFCONNECT),
            Map.entry("replicator", ServiceType.REPLICATOR),
            Map.entry("tracker", ServiceType.TRACKER),
            Map.entry("xray", ServiceType.XRAY),
            Map.entry("distribution", ServiceType.DISTRIBUTION),
            Map.entry("insight", ServiceType.INSIGHT_SERVER),
            Map.entry("ui", ServiceType.FRONT_END),
            Map.entry("pipelines", ServiceType.PIPELINES),
            Map.entry("event", ServiceType.EVENT),
            Map.entry("metadata", ServiceType.METADATA),
            Map.entry("integration", ServiceType.INTEGRATION),
            Map.entry("observability", ServiceType.OBSERVABILITY));

    private final JpdStandIn standIn;
    private final StandInState state;
    private final StandInTokens tokens;

    StandInRoutes(JpdStandIn standIn, StandInState state, StandInTokens tokens) {
        this.standIn = standIn;
        this.state = state;
        this.tokens = tokens;
    }

    /**
     * An answer. Thrown inside a Refusal to end handling early.
     */
    private record Reply(int status, String contentType, byte[] body) {
    }

    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final transient Reply reply;

        Refusal(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    /**
     * The caller: a token's subject and scopes, or a basic-auth user.
     */
    private record Principal(String subject, List<String> scopes, boolean admin) {
        boolean hasScope(String scope) {
            return scopes.contains(scope);
        }

        boolean hasPairingScope() {
            return scopes.stream().anyMatch(scope -> scope.startsWith("pairing:"));
        }
    }

    /**
     * One request: the service of its context and the endpoint below the context.
     */
    private record Call(String method, ServiceType service, String endpoint, Map<String, String> query,
                        Headers headers, byte[] body) {

        boolean is(String expectedMethod, String expectedEndpoint) {
            return method.equals(expectedMethod) && endpoint.equals(expectedEndpoint);
        }

        /**
         * The single path segment after the prefix, or null when the request does not match.
         */
        String segmentAfter(String expectedMethod, String prefix) {
            if (!method.equals(expectedMethod) || !endpoint.startsWith(prefix)) {
                return null;
            }
            String rest = endpoint.substring(prefix.length());
            return rest.isEmpty() || rest.contains("/") ? null : rest;
        }

        JsonNode json() {
            if (body.length == 0) {
                throw refuse(400, "BAD_REQUEST", "A JSON body is required");
            }
            try {
                return JSON.readTree(body);
            } catch (IOException e) {
                throw refuse(400, "BAD_REQUEST", "The body is not JSON: " + e.getMessage());
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ServiceType service = null;
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            URI uri = exchange.getRequestURI();
            boolean proxied = uri.getScheme() != null;
            // A target such as "//access/..." parses as an authority; it is still a path here.
            String rawPath = (!proxied && uri.getAuthority() != null ? "/" + uri.getAuthority() : "")
                    + (uri.getPath() == null ? "" : uri.getPath());
            String path = withoutTrailingSlash(("/" + rawPath).replaceAll("/{2,}", "/"));
            String[] segments = path.split("/", 3);
            service = segments.length > 1 ? CONTEXTS.get(segments[1]) : null;
            String endpoint = segments.length > 2 ? "/" + segments[2] : "";
            Call call = new Call(exchange.getRequestMethod(), service, endpoint, parseQuery(uri.getRawQuery()),
                    exchange.getRequestHeaders(), body);
            synchronized (state) {
                state.requests.add(new ReceivedRequest(call.method(), path, uri.getRawQuery(),
                        copyOf(exchange.getRequestHeaders()), proxied));
                if (proxied) {
                    state.proxiedRequestCount++;
                }
                if (proxied && !targetsThisServer(uri)) {
                    service = null;
                    reply = error(502, "BAD_GATEWAY", "The stand-in proxies only to itself, not to " + uri.getAuthority());
                } else {
                    reply = route(call);
                }
            }
        } catch (Refusal refusal) {
            reply = refusal.reply;
        } catch (RuntimeException e) {
            reply = error(500, "INTERNAL_ERROR", e.toString());
        }
        send(exchange, service, reply);
    }

    private Reply route(Call c) {
        if (c.service() == null) {
            throw notFound(c);
        }
        // Only the /api/v1/system/ping form is answered here, on every context and before any
        // credential check. Artifactory's own GET /api/system/ping is not among the routes, so
        // under the artifactory context it gets 401 without credentials and 404 with them. The
        // real Artifactory service answers that ping with OK.
        if (c.is("GET", "/api/v1/system/ping")) {
            return new Reply(200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        }
        if (c.service() == ServiceType.ACCESS && c.is("POST", "/api/v1/system/join")) {
            return join(c);
        }
        Principal principal = authenticate(c);
        if (c.endpoint().startsWith(SERVICE_TRUST)) {
            return serviceTrust(c, principal);
        }
        switch (c.service()) {
            case ARTIFACTORY:
                return artifactory(c, principal);
            case ACCESS:
                return access(c, principal);
            case ROUTER:
                return router(c);
            case MISSION_CONTROL:
                String eventName = c.segmentAfter("POST", "/api/internal/v1/events/");
                if (eventName != null) {
                    JsonNode event = c.body().length == 0 ? null : c.json();
                    state.clusterEvents.add(new ClusterEvent(eventName, c.headers().getFirst("X-JFrog-Route-To"), event));
                    return json(200, Map.of());
                }
                break;
            case JFCONNECT:
                if (c.is("GET", "/api/v1/entitlements")) {
                    List<Object> entitlements = state.entitlements.stream().sorted()
                            .map(name -> (Object) ordered("entitlement_name", name)).toList();
                    return json(200, ordered("entitlements", entitlements));
                }
                break;
            case REPLICATOR:
            case TRACKER:
                if (c.is("GET", "/api/v3/pdn/tracker/usage")) {
                    return pdnUsage(c.service());
                }
                break;
            default:
                break;
        }
        throw notFound(c);
    }

    // ---- authentication

    private Principal authenticate(Call c) {
        String authorization = c.headers().getFirst("Authorization");
        if (authorization == null) {
            throw refuse(401, "UNAUTHORIZED", "Authentication is required");
        }
        if (authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            StandInTokens.Verified verified = tokens.verify(authorization.substring(7).trim());
            if (!verified.ok()) {
                throw refuse(401, "UNAUTHORIZED", verified.reason());
            }
            List<String> scopes = scopes(verified.scope());
            boolean admin = scopes.stream().anyMatch(scope -> scope.equals(ADMIN_SCOPE) || scope.endsWith(":admin"));
            return new Principal(verified.subject(), scopes, admin);
        }
        if (authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw refuse(401, "UNAUTHORIZED", "Bad basic credentials");
            }
            if (credentials.equals(state.adminUser + ":" + state.adminPassword)) {
                return new Principal(state.adminUser, List.of(ADMIN_SCOPE), true);
            }
            if (credentials.equals(state.userName + ":" + state.userPassword)) {
                return new Principal(state.userName, List.of(), false);
            }
            throw refuse(401, "UNAUTHORIZED", "Bad credentials");
        }
        throw refuse(401, "UNAUTHORIZED", "Unsupported authorization");
    }

    private Reply join(Call c) {
        JsonNode body = c.json();
        String joinToken = text(body, "join_token");
        String serviceId = text(body, "service_id");
        if (serviceId == null || !tokens.isValidJoinToken(joinToken, standIn.getJoinKey())) {
            throw refuse(400, "BAD_REQUEST", "Join key is not valid");
        }
        String accessToken = tokens.issue(serviceId, ADMIN_SCOPE, null, state.tokenLifetimeSeconds, Map.of());
        return json(200, ordered("access_token", accessToken, "expires_in", state.tokenLifetimeSeconds));
    }

    // ---- service trust, on every service

    private Reply serviceTrust(Call c, Principal principal) {
        if (c.is("POST", SERVICE_TRUST + "exchange")) {
            if (!principal.hasPairingScope() && !principal.hasScope(MC_SCOPE)) {
                throw refuse(403, "FORBIDDEN", "The exchange needs a pairing token or a " + MC_SCOPE + " token");
            }
            JsonNode body = c.json();
            String target = text(body, "target");
            String scope;
            if ("mission-control".equals(target)) {
                scope = MC_SCOPE;
            } else if ("mission-control-pdn".equals(target)) {
                scope = MC_PDN_SCOPE;
            } else {
                throw refuse(400, "BAD_REQUEST", "Unknown target: " + target);
            }
            String subject = text(body, "subject") == null ? principal.subject() : text(body, "subject");
            return json(200, ordered("access_token", tokens.issue(subject, scope, null, state.tokenLifetimeSeconds, Map.of())));
        }
        String useCase = c.segmentAfter("POST", SERVICE_TRUST + "pairing/");
        if (useCase != null) {
            return json(200, ordered("pairing_token", standIn.createPairingToken(useCase)));
        }
        useCase = c.segmentAfter("GET", SERVICE_TRUST + "pairings/");
        if (useCase != null) {
            List<Object> pairings = state.pairings.getOrDefault(pairingKey(c.service(), useCase), List.of()).stream()
                    .map(baseUrl -> (Object) ordered("base_url", baseUrl)).toList();
            return json(200, pairings);
        }
        useCase = c.segmentAfter("PUT", SERVICE_TRUST + "pairing/");
        if (useCase != null) {
            Map<String, Object> claims = StandInTokens.decode(text(c.json(), "pairing_token"));
            Object baseUrl = claims == null ? null : claims.get("base_url");
            if (baseUrl == null || !scopes(String.valueOf(claims.get("scp"))).contains("pairing:" + useCase)) {
                throw refuse(400, "BAD_REQUEST", "Not a pairing token for " + useCase);
            }
            List<String> pairings = state.pairings.computeIfAbsent(pairingKey(c.service(), useCase), key -> new ArrayList<>());
            if (!pairings.contains(baseUrl.toString())) {
                pairings.add(baseUrl.toString());
            }
            return json(200, Map.of());
        }
        useCase = c.segmentAfter("DELETE", SERVICE_TRUST + "pairing/");
        if (useCase != null) {
            String baseUrl = text(c.json(), "base_url");
            if (!state.pairings.getOrDefault(pairingKey(c.service(), useCase), new ArrayList<>()).remove(baseUrl)) {
                throw refuse(404, "NOT_FOUND", "No pairing with " + baseUrl + " for " + useCase);
            }
            return json(200, Map.of());
        }
        throw notFound(c);
    }

    static String pairingKey(ServiceType service, String useCase) {
        return service + "/" + useCase;
    }

    // ---- Artifactory

    private Reply artifactory(Call c, Principal principal) {
        if (c.is("GET", "/api/system/version")) {
            Map<String, Object> version = ordered("version", state.version, "revision", state.revision);
            if (!state.licenses.isEmpty() && state.licenses.get(0).licenseHash() != null) {
                version.put("license", state.licenses.get(0).licenseHash());
            }
            return json(200, version);
        }
        if (c.is("GET", "/api/system/licenses")) {
            if (state.licenseBody == LicenseBody.CLUSTER) {
                return json(200, ordered("licenses", state.licenses.stream().map(l -> (Object) licenseJson(l, true)).toList()));
            }
            License license = state.licenses.isEmpty()
                    ? new License(null, null, null, null, null, null, false) : state.licenses.get(0);
            return json(200, licenseJson(license, state.licenseBody == LicenseBody.SINGLE));
        }
        if (c.is("POST", "/api/system/licenses")) {
            return deployLicenses(c);
        }
        if (c.is("GET", PLATFORM_CONFIG + "baseUrl")) {
            return json(200, state.baseUrlConfig == null ? Map.of() : ordered("base_url", state.baseUrlConfig));
        }
        if (c.is("GET", PLATFORM_CONFIG + "security")) {
            return json(200, state.hideUnauthorizedResources == null
                    ? Map.of() : ordered("hide_unauthorized_resources", state.hideUnauthorizedResources));
        }
        if (c.is("GET", PLATFORM_CONFIG + "saas")) {
            if (state.saas == null) {
                throw notFound(c);
            }
            return json(200, ordered("saas", state.saas));
        }
        if (c.is("GET", PLATFORM_CONFIG + "proxies/jfrt")) {
            ProxySettings p = state.proxy;
            if (p == null) {
                throw refuse(404, "NOT_FOUND", "No proxy is configured");
            }
            return json(200, ordered("key", p.key(), "host", p.host(), "port", p.port(), "username", p.username(),
                    "password", p.password(), "nt_host", p.ntHost(), "domain", p.domain()));
        }
        if (c.is("GET", "/api/system/edge/status")) {
            if (state.edgeStatusJson == null) {
                throw notFound(c);
            }
            return new Reply(200, "application/json", state.edgeStatusJson.getBytes(StandardCharsets.UTF_8));
        }
        if (c.is("POST", "/api/security/keys/trusted")) {
            JsonNode body = c.json();
            String alias = text(body, "alias");
            String publicKey = text(body, "public_key");
            if (publicKey == null) {
                throw refuse(400, "BAD_REQUEST", "public_key is required");
            }
            if (alias != null && state.trustedKeys.stream().anyMatch(key -> alias.equals(key.alias()))) {
                throw refuse(409, "CONFLICT", "A trusted key with alias " + alias + " exists");
            }
            state.trustedKeys.add(new TrustedKey(alias, publicKey));
            return json(200, ordered("kid", UUID.randomUUID().toString(), "alias", alias));
        }
        if (c.is("GET", "/api/replications")) {
            return json(200, state.replications.stream().map(r -> (Object) replicationJson(r)).toList());
        }
        if (c.is("GET", "/api/jobs/replications")) {
            return replicationJobs(c);
        }
        if (c.is("GET", "/api/repositories")) {
            String type = c.query().get("type");
            return json(200, state.repositories.stream()
                    .filter(r -> type == null || type.equalsIgnoreCase(r.type()))
                    .map(r -> (Object) ordered("key", r.key(), "type", r.type(), "url", r.url(),
                            "packageType", r.packageType(), "description", r.description()))
                    .toList());
        }
        String repoKey = c.segmentAfter("POST", "/api/replication/execute/");
        if (repoKey != null) {
            List<Object> messages = state.replications.stream().filter(r -> repoKey.equals(r.repoKey()))
                    .map(r -> (Object) ordered("level", "INFO", "message", r.replicationType() + " replication of '"
                            + repoKey + "' with " + r.url() + " was scheduled"))
                    .toList();
            if (messages.isEmpty()) {
                throw refuse(400, "BAD_REQUEST", "No replication is configured for repository '" + repoKey + "'");
            }
            return json(200, ordered("messages", messages));
        }
        // Storage info carries only these few fields, and artifactsSize and usedSpace both come
        // from the one usedSpace value. Real Artifactory reports many more figures, such as
        // counts, free and total space and per-repository summaries.
        if (c.is("GET", "/api/storageinfo")) {
            return json(200, ordered(
                    "binariesSummary", ordered("artifactsSize", state.usedSpace),
                    "fileStoreSummary", ordered("storageType", "file-system", "usedSpace", state.usedSpace)));
        }
        if (c.is("GET", "/api/retention/link")) {
            LifecycleLink link = state.lifecycleLink;
            if (link == null) {
                throw notFound(c);
            }
            Object coldLink = link.coldServiceId() == null
                    ? null : ordered("service_id", link.coldServiceId(), "url", link.coldUrl());
            return json(200, ordered("service_id", standIn.serviceId(ServiceType.ARTIFACTORY),
                    "storage_type", link.storageType(), "retention_cold_link", coldLink));
        }
        if (c.is("POST", "/api/system/usage")) {
            state.usageReports.add(c.json());
            return json(200, Map.of());
        }
        if (c.is("POST", "/api/security/access/admin/token")) {
            requireAdmin(principal);
            String serviceId = text(c.json(), "service_id");
            if (serviceId == null) {
                throw refuse(400, "BAD_REQUEST", "service_id is required");
            }
            return json(200, ordered("tokenValue", tokens.issue(serviceId, ADMIN_SCOPE, null, 0, Map.of())));
        }
        if (c.is("GET", "/api/system/service")) {
            return json(200, ordered("id", standIn.serviceId(ServiceType.ARTIFACTORY)));
        }
        if (c.is("GET", "/api/system/service_id")) {
            requireAdmin(principal);
            return new Reply(200, "text/plain", standIn.serviceId(ServiceType.ARTIFACTORY).getBytes(StandardCharsets.UTF_8));
        }
        throw notFound(c);
    }

    private Reply deployLicenses(Call c) {
        JsonNode body = c.json();
        List<String> keys = new ArrayList<>();
        for (JsonNode entry : body.isArray() ? body : JSON.createArrayNode().add(body)) {
            String key = text(entry, "licenseKey");
            if (key == null) {
                throw refuse(400, "BAD_REQUEST", "Every entry needs a licenseKey");
            }
            keys.add(key);
        }
        boolean cluster = state.licenseBody == LicenseBody.CLUSTER;
        for (String key : keys) {
            License license = standIn.licenseOf(key, cluster, state.clock);
            state.deployedLicenseKeys.add(key);
            if (cluster) {
                state.licenses.removeIf(l -> license.licenseHash().equals(l.licenseHash()));
                state.licenses.add(license);
            } else {
                state.licenses = new ArrayList<>(List.of(license));
            }
        }
        return json(200, Map.of());
    }

    private static Map<String, Object> licenseJson(License l, boolean withHash) {
        Map<String, Object> json = ordered("type", l.type(), "validThrough", l.validThrough(), "licensedTo", l.licensedTo());
        if (withHash) {
            json.put("licenseHash", l.licenseHash());
        }
        json.put("nodeId", l.nodeId());
        json.put("nodeUrl", l.nodeUrl());
        json.put("expired", l.expired());
        return json;
    }

    private static Map<String, Object> replicationJson(Replication r) {
        return ordered("checkBinaryExistenceInFilestore", r.checkBinaryExistenceInFilestore(), "cronExp", r.cronExp(),
                "enableEventReplication", r.enableEventReplication(), "enabled", r.enabled(),
                "pathPrefix", r.pathPrefix(), "replicationType", r.replicationType(), "repoKey", r.repoKey(),
                "syncDeletes", r.syncDeletes(), "syncProperties", r.syncProperties(),
                "syncStatistics", r.syncStatistics(), "url", r.url());
    }

    /**
     * Jobs started at or after startedAfter; with finishedBefore, timeStrategy AND also needs the job
     * to have finished at or before it, OR needs either condition.
     */
    private Reply replicationJobs(Call c) {
        Instant startedAfter = instantParameter(c, "startedAfter");
        Instant finishedBefore = instantParameter(c, "finishedBefore");
        if (startedAfter == null) {
            throw refuse(400, "BAD_REQUEST", "startedAfter is required");
        }
        boolean and = !"OR".equalsIgnoreCase(c.query().get("timeStrategy"));
        List<Object> jobs = new ArrayList<>();
        for (ReplicationJob job : state.replicationJobs) {
            boolean started = job.startedAfter() != null && !job.startedAfter().isBefore(startedAfter);
            boolean finished = finishedBefore != null && job.finishedBefore() != null
                    && !job.finishedBefore().isAfter(finishedBefore);
            boolean matches = finishedBefore == null ? started : (and ? started && finished : started || finished);
            if (matches) {
                jobs.add(replicationJobJson(job));
            }
        }
        return json(200, jobs);
    }

    private static Map<String, Object> replicationJobJson(ReplicationJob job) {
        Object statistics = job.statistics() == null ? null : ordered(
                "artifactsFailedToReplicate", job.statistics().artifactsFailedToReplicate(),
                "artifactsReplicatedSuccessfully", job.statistics().artifactsReplicatedSuccessfully(),
                "averageTransferRateInKbps", job.statistics().averageTransferRateInKbps(),
                "timeSpentReplicatingFilesInMillis", job.statistics().timeSpentReplicatingFilesInMillis(),
                "totalBytesTransferred", job.statistics().totalBytesTransferred());
        return ordered(
                "jobDetails", ordered(
                        "finishedBefore", job.finishedBefore() == null ? null : job.finishedBefore().toString(),
                        "jobStatus", job.jobStatus(),
                        "startedAfter", job.startedAfter() == null ? null : job.startedAfter().toString()),
                "replicationDetails", ordered(
                        "replicationMetaData", ordered(
                                "replicationStrategy", job.replicationStrategy(),
                                "replicationType", job.replicationType(),
                                "repoPath", job.repoPath(),
                                "sourceRepo", job.sourceRepo(),
                                "targetUrl", job.targetUrl()),
                        "replicationStatistics", statistics));
    }

    private static Instant instantParameter(Call c, String name) {
        String value = c.query().get(name);
        try {
            return value == null ? null : Instant.parse(value);
        } catch (DateTimeParseException e) {
            throw refuse(400, "BAD_REQUEST", name + " is not an ISO-8601 instant: " + value);
        }
    }

    private static void requireAdmin(Principal principal) {
        if (!principal.admin()) {
            throw refuse(403, "FORBIDDEN", principal.subject() + " is not an admin");
        }
    }

    // ---- Access

    private Reply access(Call c, Principal principal) {
        if (c.is("GET", "/api/v1/system/service")) {
            return json(200, ordered("id", standIn.serviceId(ServiceType.ACCESS)));
        }
        if (c.is("POST", "/api/v1/oauth/token")) {
            JsonNode body = c.json();
            String username = text(body, "username") == null ? principal.subject() : text(body, "username");
            String scope = text(body, "scope") == null ? "applied-permissions/user" : text(body, "scope");
            long expiresIn = body.hasNonNull("expires_in") ? body.get("expires_in").asLong() : state.tokenLifetimeSeconds;
            String token = tokens.issue(username, scope, text(body, "audience"), expiresIn, Map.of());
            return json(200, ordered("access_token", token, "token_type", "Bearer", "expires_in", expiresIn, "scope", scope));
        }
        if (c.is("POST", "/api/v1/tokens/verify")) {
            StandInTokens.Verified verified = tokens.verify(text(c.json(), "token"));
            if (!verified.ok()) {
                return json(200, ordered("successful", false, "reason", verified.reason()));
            }
            return json(200, ordered("successful", true, "access_token", ordered("subject", verified.subject(),
                    "issuer", verified.claims().get("iss"), "scope", scopes(verified.scope()))));
        }
        if (c.is("POST", "/api/v1/system/federation/validate_server")) {
            String url = text(c.json(), "url");
            if (url == null || !state.trustedFederationUrls.contains(withoutTrailingSlash(url))) {
                throw refuse(400, "BAD_REQUEST", "Failed to verify server " + url + ", status: 401");
            }
            return json(200, Map.of());
        }
        String serverName = c.segmentAfter("POST", "/api/v1/system/federation/full_sync/");
        if (serverName != null) {
            state.fullSyncs.add(serverName);
            return json(200, Map.of());
        }
        if (c.is("GET", "/api/v1/config")) {
            return json(200, ordered("config", state.federationConfigYaml));
        }
        if (c.is("PATCH", "/api/v1/config")) {
            String yaml = text(c.json(), "config");
            if (yaml == null) {
                throw refuse(400, "BAD_REQUEST", "config is required");
            }
            state.federationConfigYaml = yaml;
            return json(200, Map.of());
        }
        if (c.is("GET", "/api/v1/topology")) {
            return topology();
        }
        if (c.is("GET", "/api/v1/license/projects/used")) {
            return json(200, ordered("projects_used", state.projects.size()));
        }
        if (c.is("PUT", "/api/v1/license/projects/limit")) {
            JsonNode limit = c.json().get("max_total_projects");
            if (limit == null || !limit.canConvertToInt()) {
                throw refuse(400, "BAD_REQUEST", "max_total_projects is required");
            }
            state.projectLimit = limit.intValue();
            return json(200, Map.of());
        }
        if (c.endpoint().startsWith(PROJECTS)) {
            return projects(c);
        }
        throw notFound(c);
    }

    private Reply projects(Call c) {
        String[] segments = c.endpoint().substring(PROJECTS.length()).split("/");
        String projectKey = segments[0];
        if (!state.projects.containsKey(projectKey)) {
            throw refuse(404, "NOT_FOUND", "Project " + projectKey + " not found");
        }
        if (segments.length == 1 && c.method().equals("GET")) {
            return json(200, ordered("project_key", projectKey, "name", state.projects.get(projectKey)));
        }
        if (segments.length < 3 || segments.length > 4 || !segments[1].equals("resources")) {
            throw notFound(c);
        }
        Map<String, JsonNode> resources = state.projectResources.getOrDefault(projectKey, Map.of())
                .getOrDefault(segments[2], Map.of());
        if (segments.length == 3 && c.method().equals("GET")) {
            return json(200, resources);
        }
        String resourceName = segments.length == 4 ? segments[3] : null;
        if (resourceName != null && c.method().equals("PUT")) {
            if (resources.containsKey(resourceName) && "true".equalsIgnoreCase(c.query().get("fail_if_exists"))) {
                throw refuse(409, "CONFLICT", "Resource " + resourceName + " exists in project " + projectKey);
            }
            JsonNode entity = c.json();
            state.projectResources.computeIfAbsent(projectKey, key -> new LinkedHashMap<>())
                    .computeIfAbsent(segments[2], type -> new LinkedHashMap<>())
                    .put(resourceName, entity);
            return json(200, Map.of());
        }
        if (resourceName != null && c.method().equals("DELETE")) {
            if (!resources.containsKey(resourceName)) {
                throw refuse(404, "NOT_FOUND", "Resource " + resourceName + " not found in project " + projectKey);
            }
            resources.remove(resourceName);
            return json(200, Map.of());
        }
        throw notFound(c);
    }

    /**
     * Heartbeats are shifted by (real time - stand-in clock), because the JDK server always sends
     * the real time as Date header.
     */
    private Reply topology() {
        long now = state.clock.millis();
        long shift = System.currentTimeMillis() - now;
        List<Object> services = new ArrayList<>();
        if (state.topology != null) {
            for (TopologyEntry entry : state.topology) {
                services.add(serviceInfo(entry.serviceId(), entry.nodeId(), entry.ip(), entry.state(), entry.version(),
                        entry.revision(), entry.lastHeartbeat() + shift, List.of()));
            }
        } else {
            for (ServiceType type : standIn.ownTopologyServices()) {
                String contextOf = CONTEXTS.entrySet().stream().filter(e -> e.getValue() == type)
                        .map(Map.Entry::getKey).findFirst().orElseThrow();
                services.add(serviceInfo(standIn.serviceId(type), StandInState.NODE_ID, "127.0.0.1", "HEALTHY",
                        state.version, state.revision, now + shift,
                        List.of(endpointJson(standIn.getPort(), List.of("/" + contextOf)))));
            }
            for (JsonNode registration : state.routerRegistrations.values()) {
                List<Object> endpoints = new ArrayList<>();
                for (JsonNode local : registration.path("local_endpoints")) {
                    List<String> paths = new ArrayList<>();
                    local.path("routes").forEach(route -> paths.add(route.path("path").asText()));
                    endpoints.add(endpointJson(local.path("port").asInt(), paths));
                }
                services.add(serviceInfo(text(registration, "service_id"), text(registration, "node_id"), "127.0.0.1",
                        "HEALTHY", null, null, now + shift, endpoints));
            }
        }
        return json(200, ordered("services", services));
    }

    private static Map<String, Object> serviceInfo(String serviceId, String nodeId, String ip, String serviceState,
                                                   String version, String revision, long lastHeartbeat,
                                                   List<Object> endpoints) {
        return ordered("service_id", serviceId, "node_id", nodeId, "ip", ip, "state", serviceState,
                "version", version, "revision", revision, "last_heartbeat", lastHeartbeat, "endpoints", endpoints);
    }

    private static Object endpointJson(int port, List<String> paths) {
        return ordered("port", port, "secure", false, "paths", paths);
    }

    // ---- router, PDN

    private Reply router(Call c) {
        if (!c.endpoint().equals("/api/v1/registration") || !(c.method().equals("POST") || c.method().equals("DELETE"))) {
            throw notFound(c);
        }
        JsonNode registration = c.json();
        String key = text(registration, "service_id") + "/" + text(registration, "node_id");
        if (c.method().equals("POST")) {
            state.routerRegistrations.put(key, registration);
        } else if (state.routerRegistrations.remove(key) == null) {
            throw refuse(404, "NOT_FOUND", "Service " + key + " is not registered");
        }
        return json(200, Map.of());
    }

    private Reply pdnUsage(ServiceType service) {
        PdnUsage usage = state.pdnUsages.get(service);
        if (usage == null) {
            throw refuse(404, "NOT_FOUND", "No PDN usage");
        }
        List<Object> months = usage.months() == null ? List.of() : usage.months().stream()
                .map(m -> (Object) ordered("year", m.year(), "month", m.month(), "value", m.value())).toList();
        List<Object> years = usage.years() == null ? List.of() : usage.years().stream()
                .map(y -> (Object) ordered("year", y.year(), "value", y.value())).toList();
        return json(200, ordered("collect_timestamp", usage.collectTimestamp(), "download_size", usage.downloadSize(),
                "months", months, "years", years,
                "service_id", usage.serviceId() == null ? standIn.serviceId(service) : usage.serviceId()));
    }

    // ---- helpers

    private boolean targetsThisServer(URI uri) {
        String host = uri.getHost();
        int port = uri.getPort() == -1 ? 80 : uri.getPort();
        return ("127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host)) && port == standIn.getPort();
    }

    private void send(HttpExchange exchange, ServiceType service, Reply reply) throws IOException {
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            if (service != null) {
                exchange.getResponseHeaders().set("X-JFrog-Service-Id", standIn.serviceId(service));
            }
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
        } finally {
            exchange.close();
        }
    }

    private static Reply json(int status, Object value) {
        try {
            return new Reply(status, "application/json", JSON.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Errors on every context take the shape {"errors":[{"code":"...","message":"..."}]}. Real
     * Artifactory endpoints give each error a numeric status instead of a code string, so a reader
     * of Artifactory errors sees a different shape here than against the real service.
     */
    private static Reply error(int status, String code, String message) {
        return json(status, ordered("errors", List.of(ordered("code", code, "message", message))));
    }

    private static Refusal refuse(int status, String code, String message) {
        return new Refusal(error(status, code, message));
    }

    private static Refusal notFound(Call c) {
        return refuse(404, "NOT_FOUND", "No " + c.method() + " " + c.endpoint() + " on " + c.service());
    }

    /**
     * A map in insertion order from key/value pairs; values may be null.
     */
    private static Map<String, Object> ordered(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        return value == null || value.isNull() || value.asText().isBlank() ? null : value.asText();
    }

    private static List<String> scopes(String scope) {
        return scope == null || scope.isBlank() ? List.of() : Arrays.asList(scope.trim().split("\\s+"));
    }

    static String withoutTrailingSlash(String url) {
        return url.length() > 1 && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static Map<String, List<String>> copyOf(Headers headers) {
        Map<String, List<String>> copy = new LinkedHashMap<>();
        headers.forEach((name, values) -> copy.put(name, List.copyOf(values)));
        return copy;
    }
}
