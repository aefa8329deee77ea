/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client;

import java.util.List;

import lombok.Value;

/**
 * The errors of a failed Access answer, {"errors":[{"code":..,"message":..}]}.
 */
@Value
public class ErrorsModel {
    List<MessageModel> errors;

    /**
     * One error: a code such as "BAD_REQUEST" and its message.
     */
    @Value
    public static class MessageModel {
        String code;
        String message;
    }
}
