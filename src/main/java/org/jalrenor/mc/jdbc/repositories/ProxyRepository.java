/*
 * Reads the stored proxy settings from mc_proxy on a connection supplied by the caller, which this
 * class neither commits nor closes.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

/**
 * The single row of mc_proxy.
 */
public class ProxyRepository {

    private final JdbcOperations jdbcOperations;

    public ProxyRepository(Connection connection) {
        this.jdbcOperations = new JdbcOperations(connection);
    }

    /**
     * @return the stored proxy, or null when none is stored
     */
    public Proxy find() throws TransactionDeadlockException {
        // The query has no WHERE clause, so two stored rows make queryOne throw
        // UnrecoverableRepositoryException; getObject with Integer keeps a NULL port as null
        // instead of 0.
        return jdbcOperations.queryOne(
                "SELECT host, port, username, password FROM mc_proxy",
                SqlParameters.of(),
                resultSet -> Proxy.builder()
                        .host(resultSet.getString("host"))
                        .port(resultSet.getObject("port", Integer.class))
                        .username(resultSet.getString("username"))
                        .password(resultSet.getString("password"))
                        .build())
                .orElse(null);
    }
}
