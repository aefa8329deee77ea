/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client;

/**
 * A failure of the Access client (unchecked).
 */
public class AccessClientException extends RuntimeException {

    public AccessClientException(String message) {
        super(message);
    }

    public AccessClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
