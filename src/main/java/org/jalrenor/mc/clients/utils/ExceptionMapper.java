/*
 * Turns an ExecutionException into an unchecked exception: a RuntimeException cause is returned
 * unchanged, and any other cause, null included, is wrapped in UnrecoverableClientException.
 */
package org.jalrenor.mc.clients.utils;

import java.util.concurrent.ExecutionException;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.clients.rest.UnrecoverableClientException;

@UtilityClass
public class ExceptionMapper {

    public static RuntimeException mapException(ExecutionException caughtException) {
        if (caughtException.getCause() instanceof RuntimeException) {
            return (RuntimeException) caughtException.getCause();
        } else {
            return new UnrecoverableClientException(caughtException.getCause());
        }
    }

}
