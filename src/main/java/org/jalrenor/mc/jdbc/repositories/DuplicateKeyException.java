package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;

/**
 * An insert hit a row with the same unique key: SQLState 23505, the unique violation of the
 * integrity constraint class 23.
 */
public class DuplicateKeyException extends RepositoryException {

    static final String UNIQUE_VIOLATION = "23505";

    public DuplicateKeyException(SQLException cause) {
        super("Duplicate key: " + cause.getMessage(), cause);
    }

    static boolean isDuplicateKey(SQLException e) {
        return SqlStates.any(e, UNIQUE_VIOLATION::equals);
    }
}
