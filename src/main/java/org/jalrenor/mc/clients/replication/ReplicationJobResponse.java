/*
 * Immutable Lombok value types describe a replication job: its status and time bounds, plus
 * repository metadata and optional transfer statistics. Lombok adds getters, equality and a
 * builder to each class, and the response nests job details and replication details, the latter
 * holding metadata and statistics.
 */
package org.jalrenor.mc.clients.replication;

import java.time.ZonedDateTime;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ReplicationJobResponse {

    JobDetails jobDetails;
    ReplicationDetails replicationDetails;

    @Value
    @Builder
    public static class JobDetails {

        /**
         * Only this job field is marked nullable, so callers must check it before use.
         */
        @Nullable
        ZonedDateTime finishedBefore;
        JobStatus jobStatus;
        ZonedDateTime startedAfter;
    }

    @Value
    @Builder
    public static class ReplicationDetails {

        ReplicationMetaData replicationMetaData;
        /**
         * Statistics are optional, so callers must null-check before reading any counts.
         */
        @Nullable
        ReplicationStatistics replicationStatistics;
    }

    @Value
    @Builder
    public static class ReplicationMetaData {

        ReplicationStrategy replicationStrategy;
        ReplicationType replicationType;
        String repoPath;
        String sourceRepo;
        String targetUrl;
    }

    @Value
    @Builder
    public static class ReplicationStatistics {

        int artifactsFailedToReplicate;
        int artifactsReplicatedSuccessfully;
        int averageTransferRateInKbps;
        long timeSpentReplicatingFilesInMillis;
        long totalBytesTransferred;
    }

    public enum JobStatus {
        RUNNING,
        STOPPED,
        FAILED,
        FINISHED,
    }

    public enum ReplicationStrategy {
        FULL,
        INCREMENTAL,
        EVENT_BASED
    }
}
