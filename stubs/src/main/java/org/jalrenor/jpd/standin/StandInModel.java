/*
 * Stand-in for a JPD (a platform deployment), not the real product: the values a test or
 * the example hands to the JPD stand-in, or reads back from it.
 */
package org.jalrenor.jpd.standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Plain values of the JPD stand-in's state. Each is written on the wire by JpdStandIn in the JSON
 * shape of the endpoint that answers it.
 */
public final class StandInModel {

    private StandInModel() {
    }

    /**
     * How GET /artifactory/api/system/licenses answers: {"licenses":[...]} (a cluster), the first
     * licence alone (a single node), or the first licence alone without its licenseHash.
     */
    public enum LicenseBody {
        CLUSTER, SINGLE, SINGLE_WITHOUT_HASH
    }

    /**
     * One licence as Artifactory reports it. licenseHash ends with the one-character type suffix
     * (e.g. "E" Enterprise, "T" Trial); validThrough is formatted like "May 15, 2030"; nodeId/nodeUrl may be "Not in use".
     */
    public record License(String type, String validThrough, String licensedTo, String licenseHash,
                          String nodeId, String nodeUrl, boolean expired) {
    }

    /**
     * One entry of GET /access/api/v1/topology; lastHeartbeat in epoch millis of the stand-in's clock.
     */
    public record TopologyEntry(String serviceId, String nodeId, String ip, String state, String version,
                                String revision, long lastHeartbeat) {

        /**
         * A HEALTHY entry on 127.0.0.1 with no version.
         */
        public static TopologyEntry of(String serviceId, String nodeId, long lastHeartbeat) {
            return new TopologyEntry(serviceId, nodeId, "127.0.0.1", "HEALTHY", null, null, lastHeartbeat);
        }
    }

    /**
     * The Artifactory proxy answered by GET .../platform/proxies/jfrt.
     */
    public record ProxySettings(String key, String host, int port, String username, String password,
                                String ntHost, String domain) {
    }

    /**
     * Answered by GET /artifactory/api/retention/link; storageType "COLD" or "WARM", the cold link
     * is left out when coldServiceId is null.
     */
    public record LifecycleLink(String storageType, String coldServiceId, String coldUrl) {
    }

    /**
     * One replication configuration; replicationType "PUSH" or "PULL".
     */
    public record Replication(String repoKey, String url, String replicationType, boolean enabled, String cronExp,
                              boolean enableEventReplication, boolean syncDeletes, boolean syncProperties,
                              boolean syncStatistics, String pathPrefix, boolean checkBinaryExistenceInFilestore) {

        /**
         * An enabled replication with cron "0 0 * * * ?" and every other flag off.
         */
        public static Replication of(String repoKey, String url, String replicationType) {
            return new Replication(repoKey, url, replicationType, true, "0 0 * * * ?", false, false, false, false,
                    null, false);
        }
    }

    /**
     * One replication job; jobStatus RUNNING/STOPPED/FAILED/FINISHED, replicationStrategy
     * FULL/INCREMENTAL/EVENT_BASED, replicationType PUSH/PULL; finishedBefore and statistics may be null.
     */
    public record ReplicationJob(Instant startedAfter, Instant finishedBefore, String jobStatus,
                                 String replicationStrategy, String replicationType, String repoPath,
                                 String sourceRepo, String targetUrl, ReplicationStatistics statistics) {
    }

    public record ReplicationStatistics(int artifactsFailedToReplicate, int artifactsReplicatedSuccessfully,
                                        int averageTransferRateInKbps, long timeSpentReplicatingFilesInMillis,
                                        long totalBytesTransferred) {
    }

    /**
     * One repository; type LOCAL/REMOTE/DISTRIBUTION/VIRTUAL/FEDERATED.
     */
    public record Repository(String key, String type, String url, String packageType, String description) {
    }

    /**
     * The PDN usage of the replicator or tracker; a null serviceId is answered as that service's id.
     */
    public record PdnUsage(long collectTimestamp, long downloadSize, List<PdnMonth> months, List<PdnYear> years,
                           String serviceId) {
    }

    public record PdnMonth(int year, int month, long value) {
    }

    public record PdnYear(int year, long value) {
    }

    /**
     * A trusted key uploaded to Artifactory.
     */
    public record TrustedKey(String alias, String publicKey) {
    }

    /**
     * A cluster event posted to /mc/api/internal/v1/events/<eventName>.
     */
    public record ClusterEvent(String eventName, String routeTo, JsonNode body) {
    }

    /**
     * A request as received; proxied when it arrived in absolute form, as sent to a proxy.
     */
    public record ReceivedRequest(String method, String path, String query, Map<String, List<String>> headers,
                                  boolean proxied) {

        /**
         * The first value of a header, the name in any case; null when absent.
         */
        public String header(String name) {
            return headers.entrySet().stream()
                    .filter(entry -> entry.getKey().equalsIgnoreCase(name))
                    .map(entry -> entry.getValue().isEmpty() ? null : entry.getValue().get(0))
                    .findFirst().orElse(null);
        }
    }
}
