package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs jobs on a connection taken from a DataSource and closed afterwards.
 */
@Slf4j
public class DatabaseJobRunner {

    /**
     * Runs a read on the connection as the DataSource hands it out.
     *
     * @throws UnrecoverableRepositoryException when the job or the connection fails
     */
    public <T> T runJob(DataSource dataSource, DatabaseReadJob<T> job) {
        try (Connection connection = dataSource.getConnection()) {
            return job.run(connection);
        } catch (SQLException | RepositoryException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    /**
     * Runs the job in a transaction: committed when it succeeds, else rolled back, then the job's
     * failure handler gets the failure. The connection's auto-commit mode is restored.
     */
    public void runJob(DataSource dataSource, DatabaseWriteJob job) {
        Exception failure = null;
        try (Connection connection = dataSource.getConnection()) {
            failure = runInTransaction(connection, job);
        } catch (SQLException e) {
            // getConnection or close
            if (failure == null) {
                failure = e;
            } else {
                failure.addSuppressed(e);
            }
        }
        if (failure != null) {
            log.debug("Database job '{}' failed", job.getName(), failure);
            job.getFailureHandler().onFailure(job.getName(), failure);
        }
    }

    /**
     * Returns the failure of the job or of its commit, null on success.
     */
    private Exception runInTransaction(Connection connection, DatabaseWriteJob job) throws SQLException {
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        Exception failure = null;
        try {
            job.getMain().run(connection);
            connection.commit();
        } catch (RepositoryException | SQLException | RuntimeException e) {
            failure = e;
            rollback(connection, e);
        } catch (Error e) {
            rollback(connection, e);
            throw e;
        }
        try {
            connection.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            if (failure == null) {
                return e;
            }
            failure.addSuppressed(e);
        }
        return failure;
    }

    private static void rollback(Connection connection, Throwable failure) {
        try {
            connection.rollback();
        } catch (SQLException e) {
            failure.addSuppressed(e);
        }
    }
}
