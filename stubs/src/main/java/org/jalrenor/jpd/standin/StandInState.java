/*
 * Stand-in for a JPD (a platform deployment), not the real product: the in-memory state of
 * the JPD stand-in.
 */
package org.jalrenor.jpd.standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Clock;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Everything the stand-in holds. Not thread-safe by itself: every reader and writer synchronizes on
 * the instance.
 */
final class StandInState {

    /**
     * The node id of the stand-in's own services in its topology.
     */
    static final String NODE_ID = "jpd-node-1";

    Clock clock = Clock.systemUTC();
    long tokenLifetimeSeconds = 3600;

    String adminUser = "admin";
    String adminPassword = "password";
    String userName = "reader";
    String userPassword = "password";

    String version = "7.77.7";
    String revision = "77707900";
    LicenseBody licenseBody = LicenseBody.CLUSTER;
    List<License> licenses = new ArrayList<>();
    final List<String> deployedLicenseKeys = new ArrayList<>();

    Boolean saas = false;
    String baseUrlConfig;
    Boolean hideUnauthorizedResources = false;
    ProxySettings proxy;
    LifecycleLink lifecycleLink;
    String edgeStatusJson;
    String usedSpace = "0 bytes";
    Set<String> entitlements = new HashSet<>();
    final Map<ServiceType, PdnUsage> pdnUsages = new EnumMap<>(ServiceType.class);

    /**
     * Null answers a topology built from the stand-in's own services and router registrations.
     */
    List<TopologyEntry> topology;

    List<Replication> replications = new ArrayList<>();
    List<ReplicationJob> replicationJobs = new ArrayList<>();
    List<Repository> repositories = new ArrayList<>();

    /**
     * Project key to name.
     */
    final Map<String, String> projects = new LinkedHashMap<>();
    /**
     * Project key to resource type to resource name to the entity as sent.
     */
    final Map<String, Map<String, Map<String, JsonNode>>> projectResources = new LinkedHashMap<>();
    Integer projectLimit;

    final Set<String> trustedFederationUrls = new HashSet<>();
    String federationConfigYaml = "federation:\n  outbound:\n    servers: []\n";
    final List<String> fullSyncs = new ArrayList<>();

    /**
     * Key "<service type>/<use case>" to the base URLs paired.
     */
    final Map<String, List<String>> pairings = new LinkedHashMap<>();
    /**
     * Key "<service_id>/<node_id>" to the registration body as sent.
     */
    final Map<String, JsonNode> routerRegistrations = new LinkedHashMap<>();

    final List<TrustedKey> trustedKeys = new ArrayList<>();
    final List<JsonNode> usageReports = new ArrayList<>();
    final List<ClusterEvent> clusterEvents = new ArrayList<>();
    final List<ReceivedRequest> requests = new ArrayList<>();
    int proxiedRequestCount;
}
