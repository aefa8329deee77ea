package org.jalrenor.mc.clients.replication;

/**
 * Push/Pull method to be used in a replication job.
 */
public enum ReplicationType {
    /**
     * Replication type PUSH, i.e. the source artifactory pushes all the artifacts to the destination repository.
     */
    PUSH,
    /**
     * Replication type PULL, i.e. the destination artifactory pulls all the artifacts from source repository.
     */
    PULL;
}
