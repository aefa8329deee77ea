/*
 * Immutable value of one replication's settings, built through its Lombok builder; Lombok also
 * generates the getters, equals and hashCode.
 */
package org.jalrenor.mc.clients.replication;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

/**
 * Response class for query about replications.
 */
@Value
@Builder
public class ReplicationResponse {

    boolean checkBinaryExistenceInFilestore;
    String cronExp;
    boolean enableEventReplication;
    boolean enabled;
    String pathPrefix;
    ReplicationType replicationType;
    String repoKey;
    boolean syncDeletes;
    boolean syncProperties;
    boolean syncStatistics;
    /**
     * The only field marked nullable, so readers should check it before use.
     */
    @Nullable
    String url;

}
