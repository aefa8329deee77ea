package org.jalrenor.mc.clients.utils;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.rest.UnreachableException;

public class ExceptionMessageMapper {
    private static final Map<Class<? extends Throwable>, String> exceptionMessageMap = Map.of(
            UnknownHostException.class, "Unknown host",
            ConnectException.class, "Connection timed out",
            TimeoutException.class, "Read timed out",
            UnreachableException.class, "Unreachable URL",
            ForbiddenException.class, "Unauthorized URL"
    );

    private ExceptionMessageMapper() {
    }

    public static String getErrorMessage(Exception exception) {
        // An exception without a cause, such as the TimeoutException of a wait, stands for itself.
        Throwable cause = exception.getCause() == null ? exception : exception.getCause();
        // The lookup matches the exact class of the cause, so subclasses fall back to the cause's
        // own message.
        return exceptionMessageMap.getOrDefault(cause.getClass(), cause.getMessage());
    }
}
