package org.jalrenor.mc.jdbc.repositories;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The values bound, in order, to the '?' placeholders of a statement. Nulls are allowed, and an
 * enum is bound by its name. No toString: values may be secrets.
 */
public final class SqlParameters {

    private final List<Object> values;

    private SqlParameters(List<Object> values) {
        this.values = values;
    }

    public static SqlParameters of(Object... values) {
        return new SqlParameters(Collections.unmodifiableList(Arrays.asList(values.clone())));
    }

    public int size() {
        return values.size();
    }

    void bind(PreparedStatement statement) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            statement.setObject(i + 1, value instanceof Enum<?> constant ? constant.name() : value);
        }
    }
}
