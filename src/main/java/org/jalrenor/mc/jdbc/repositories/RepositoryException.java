package org.jalrenor.mc.jdbc.repositories;

/**
 * A failure of a repository that its caller may handle, for example by trying again.
 */
public class RepositoryException extends Exception {

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
