package org.jalrenor.mc.clients.replication;

/**
 * A repository of any of the following types, they have different properties in general.
 */
public enum RepositoryType {
    /**
     * Local Repository, locally managed repository by designer artifactory, has different properties.
     */
    LOCAL,
    /**
     * Remote Repository.
     */
    REMOTE,
    /**
     * Declaration order fixes ordinal() and compareTo(), so reordering constants changes both
     * results.
     */
    DISTRIBUTION,
    VIRTUAL,
    /**
     * Federated Repository, synced with other artifactory instances via a synchronization method.
     */
    FEDERATED;
}
