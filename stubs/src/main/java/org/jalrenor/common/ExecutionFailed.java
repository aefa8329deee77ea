/*
 * Stand-in for the platform's common library, which no public registry serves: only the members
 * this project calls, written from their callers.
 */
package org.jalrenor.common;

/**
 * The failure of a task that ran asynchronously, carried as the cause of an ExecutionException.
 */
public class ExecutionFailed extends RuntimeException {

    public ExecutionFailed(String message, Throwable cause) {
        super(message, cause);
    }
}
