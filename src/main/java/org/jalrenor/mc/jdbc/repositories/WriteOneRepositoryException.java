package org.jalrenor.mc.jdbc.repositories;

import lombok.Getter;

/**
 * A write that must change exactly one row changed another number of rows (usually none, when
 * the row is missing).
 */
@Getter
public class WriteOneRepositoryException extends RepositoryException {

    private final int rowCount;

    public WriteOneRepositoryException(String sql, int rowCount) {
        super(String.format("Expected one row to be written but %d were: %s", rowCount, sql));
        this.rowCount = rowCount;
    }
}
