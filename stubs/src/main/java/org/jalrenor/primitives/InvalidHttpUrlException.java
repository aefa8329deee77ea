/*
 * Stand-in for the platform's primitives library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.primitives;

/**
 * Thrown for a URL that is not an absolute http or https URL with a host.
 */
public class InvalidHttpUrlException extends Exception {

    public InvalidHttpUrlException(String message) {
        super(message);
    }
}
