package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Writes run by {@link DatabaseJobRunner} in one transaction. When they fail, the transaction is
 * rolled back and the failure handler decides what happens next.
 */
@Value
@Builder
public class DatabaseWriteJob {

    /**
     * Names the job in logs and error messages.
     */
    @NonNull
    String name;

    @NonNull
    Main main;

    @NonNull
    @Builder.Default
    FailureHandler failureHandler = FailureHandler.RETHROW;

    /**
     * The writes themselves.
     */
    @FunctionalInterface
    public interface Main {
        void run(Connection connection) throws RepositoryException;
    }

    /**
     * Called after the rollback with what made the job fail; it may throw or swallow it.
     */
    @FunctionalInterface
    public interface FailureHandler {

        /**
         * Unchecked failures are rethrown as they are, checked ones (RepositoryException,
         * SQLException) wrapped in an UnrecoverableRepositoryException.
         */
        FailureHandler RETHROW = (jobName, failure) -> {
            if (failure instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new UnrecoverableRepositoryException(String.format("Database job '%s' failed", jobName), failure);
        };

        void onFailure(String jobName, Exception failure);
    }
}
