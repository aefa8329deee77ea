/*
 * Replaces the stored hash of the local JPD after its Access service ID changes.
 * replaceHomeJpdHash wraps updateJpdHash in a named DatabaseWriteJob with the RETHROW failure
 * handler; updateJpdHash reads the "local.jpd_id" cluster property to find the local JPD's row and
 * sets jpd_hash in mc_jpd to the JpdHash derived from the new ID's formatted string.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.LocalJpdRepository;
import org.jalrenor.primitives.JpdHash;
import org.jalrenor.primitives.ServiceId;

@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class LocalJpdRepositoryImpl implements LocalJpdRepository {

    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    private final RepositoryFactory<ClusterPropertyRepository> clusterPropertyRepositoryFactory;

    public LocalJpdRepositoryImpl(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner(), ClusterPropertyRepository::new);
    }

    @Override
    public void replaceHomeJpdHash(ServiceId newAccessServiceId) {
        databaseJobRunner.runJob(dataSource, DatabaseWriteJob.builder()
                .name("Update JPD hash of home JPD")
                .main(connection -> updateJpdHash(connection, newAccessServiceId))
                .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW)
                .build());
    }

    private void updateJpdHash(Connection connection, ServiceId newAccessServiceId)
            throws RepositoryException {
        ClusterPropertyRepository clusterPropertyRepository = clusterPropertyRepositoryFactory.create(connection);
        // When this property is missing, no row is touched and the job returns normally.
        ClusterProperty localJpdIdProperty = clusterPropertyRepository.findByKey("local.jpd_id");
        if (localJpdIdProperty != null) {
            // The property holds the id as text; "42", for example, targets the mc_jpd row with
            // jpd_id 42, while a non-numeric value makes Long.valueOf throw NumberFormatException.
            Long localJpdId = Long.valueOf(localJpdIdProperty.getValue());
            JdbcOperations jdbcOperations = new JdbcOperations(connection);
            // Parameters bind in order: the hash to the first placeholder, the local JPD id to the
            // second.
            jdbcOperations.updateOne(
                    "UPDATE mc_jpd SET jpd_hash = ? WHERE jpd_id = ?",
                    SqlParameters.of(JpdHash.ofUnhashed(newAccessServiceId.getFormattedString()).getValue(), localJpdId)
            );
        }
    }


}
