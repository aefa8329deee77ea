/*
 * Reports whether any SQLState in a failure passes the test: the outer loop walks the getCause
 * chain, and the inner loop walks the getNextException list of each SQLException found there.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;
import java.util.function.Predicate;

/**
 * Reads the SQLStates of a failure, its causes and its chained exceptions.
 */
final class SqlStates {

    private SqlStates() {
    }

    static boolean any(SQLException e, Predicate<String> test) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException sqle) {
                for (SQLException s = sqle; s != null; s = s.getNextException()) {
                    // Null states are skipped, so the predicate never receives null.
                    if (s.getSQLState() != null && test.test(s.getSQLState())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
