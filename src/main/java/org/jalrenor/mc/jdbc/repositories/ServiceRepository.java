package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

/**
 * The services of mc_jpd_service, found through the URL of their mc_jpd row.
 */
public class ServiceRepository {

    private final JdbcOperations jdbcOperations;

    public ServiceRepository(Connection connection) {
        this.jdbcOperations = new JdbcOperations(connection);
    }

    /**
     * @return the service of that type on the JPD of that URL, or null when there is none
     */
    public Service findByUrlAndServiceType(String jpdUrl, ServiceType serviceType)
            throws TransactionDeadlockException {
        return jdbcOperations.queryOne(
                "SELECT j.jpd_url, s.service_type, s.service_id, s.version"
                        + " FROM mc_jpd_service s JOIN mc_jpd j ON j.jpd_id = s.jpd_id"
                        + " WHERE j.jpd_url = ? AND s.service_type = ?",
                SqlParameters.of(jpdUrl, serviceType),
                resultSet -> Service.builder()
                        .jpdUrl(resultSet.getString("jpd_url"))
                        .serviceType(ServiceType.valueOf(resultSet.getString("service_type")))
                        .serviceId(resultSet.getString("service_id"))
                        .version(resultSet.getString("version"))
                        .build())
                .orElse(null);
    }
}
