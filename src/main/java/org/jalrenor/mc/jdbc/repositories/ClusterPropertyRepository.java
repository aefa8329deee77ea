/*
 * Looks up one row of the mc_cluster_property key/value table by its key, on a connection supplied
 * by the caller, and maps it to a ClusterProperty.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

/**
 * The key/value pairs of mc_cluster_property.
 */
public class ClusterPropertyRepository {

    private final JdbcOperations jdbcOperations;

    public ClusterPropertyRepository(Connection connection) {
        this.jdbcOperations = new JdbcOperations(connection);
    }

    /**
     * @return the property, or null when the key is absent
     */
    public ClusterProperty findByKey(String key) throws TransactionDeadlockException {
        // queryOne throws UnrecoverableRepositoryException when the key matches more than one row;
        // an absent key gives null rather than an empty Optional.
        return jdbcOperations.queryOne(
                "SELECT prop_key, prop_value FROM mc_cluster_property WHERE prop_key = ?",
                SqlParameters.of(key),
                resultSet -> ClusterProperty.builder()
                        .key(resultSet.getString("prop_key"))
                        .value(resultSet.getString("prop_value"))
                        .build())
                .orElse(null);
    }
}
