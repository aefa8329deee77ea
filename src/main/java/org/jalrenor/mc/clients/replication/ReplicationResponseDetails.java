package org.jalrenor.mc.clients.replication;

import java.util.List;

import lombok.Value;

/**
 * Response class for query about replications, jobs and remote repositories in one go.
 */
@Value
public class ReplicationResponseDetails {

    List<ReplicationResponse> replications;
    List<ReplicationJobResponse> jobs;
    List<RepositoryResponse> remoteRepositories;

}
