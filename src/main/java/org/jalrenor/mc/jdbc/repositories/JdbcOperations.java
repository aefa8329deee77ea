package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

/**
 * Prepared statements on one connection, which it neither commits nor closes. A deadlock becomes
 * a TransactionDeadlockException, an insert's unique violation a DuplicateKeyException, and any
 * other SQLException an UnrecoverableRepositoryException.
 */
@RequiredArgsConstructor
public class JdbcOperations {

    private final Connection connection;

    /**
     * Maps the current row of a result set.
     */
    @FunctionalInterface
    public interface RowMapper<T> {
        T map(ResultSet resultSet) throws SQLException;
    }

    /**
     * @return the number of rows inserted
     */
    public int insert(String sql, SqlParameters parameters) throws DuplicateKeyException, TransactionDeadlockException {
        try {
            return executeUpdate(sql, parameters);
        } catch (SQLException e) {
            if (DuplicateKeyException.isDuplicateKey(e)) {
                throw new DuplicateKeyException(e);
            }
            throw failure(sql, e);
        }
    }

    /**
     * An UPDATE or DELETE.
     *
     * @return the number of rows changed
     */
    public int update(String sql, SqlParameters parameters) throws TransactionDeadlockException {
        try {
            return executeUpdate(sql, parameters);
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    /**
     * An UPDATE or DELETE that must change exactly one row.
     */
    public void updateOne(String sql, SqlParameters parameters)
            throws WriteOneRepositoryException, TransactionDeadlockException {
        int rowCount = update(sql, parameters);
        if (rowCount != 1) {
            throw new WriteOneRepositoryException(sql, rowCount);
        }
    }

    /**
     * Empty when no row matches; more than one row is an UnrecoverableRepositoryException.
     */
    public <T> Optional<T> queryOne(String sql, SqlParameters parameters, RowMapper<T> rowMapper)
            throws TransactionDeadlockException {
        List<T> rows = queryMany(sql, parameters, rowMapper);
        if (rows.size() > 1) {
            throw new UnrecoverableRepositoryException(
                    String.format("Expected at most one row but found %d: %s", rows.size(), sql));
        }
        return rows.stream().findFirst();
    }

    public <T> List<T> queryMany(String sql, SqlParameters parameters, RowMapper<T> rowMapper)
            throws TransactionDeadlockException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            parameters.bind(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<T> rows = new ArrayList<>();
                while (resultSet.next()) {
                    rows.add(rowMapper.map(resultSet));
                }
                return rows;
            }
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    private int executeUpdate(String sql, SqlParameters parameters) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            parameters.bind(statement);
            return statement.executeUpdate();
        }
    }

    /**
     * Throws the deadlock, or returns the unrecoverable failure for the caller to throw.
     */
    private static UnrecoverableRepositoryException failure(String sql, SQLException e)
            throws TransactionDeadlockException {
        if (TransactionDeadlockException.isDeadlock(e)) {
            throw new TransactionDeadlockException(e);
        }
        return new UnrecoverableRepositoryException("Failed to execute: " + sql, e);
    }
}
