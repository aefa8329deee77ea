package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

/**
 * Builds a repository working on the given connection, e.g. {@code TokenRepository::new}.
 */
@FunctionalInterface
public interface RepositoryFactory<T> {

    T create(Connection connection);
}
