package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

/**
 * Reads a value through the connection that {@link DatabaseJobRunner} hands to it.
 */
@FunctionalInterface
public interface DatabaseReadJob<T> {

    T run(Connection connection) throws RepositoryException;
}
