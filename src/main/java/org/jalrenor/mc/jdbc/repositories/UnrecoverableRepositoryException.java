package org.jalrenor.mc.jdbc.repositories;

/**
 * A database failure that trying again will not mend.
 */
public class UnrecoverableRepositoryException extends RuntimeException {

    public UnrecoverableRepositoryException(String message) {
        super(message);
    }

    public UnrecoverableRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnrecoverableRepositoryException(Throwable cause) {
        super(cause);
    }
}
