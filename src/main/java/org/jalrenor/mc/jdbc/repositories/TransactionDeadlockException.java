package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;
import java.util.Set;

/**
 * The database chose this transaction as the victim of a deadlock or serialization conflict
 * (SQLState 40001 or PostgreSQL's 40P01): trying again may succeed.
 */
public class TransactionDeadlockException extends RepositoryException {

    static final Set<String> DEADLOCK_STATES = Set.of("40001", "40P01");

    public TransactionDeadlockException(SQLException cause) {
        super("Transaction deadlock: " + cause.getMessage(), cause);
    }

    static boolean isDeadlock(SQLException e) {
        return SqlStates.any(e, DEADLOCK_STATES::contains);
    }
}
