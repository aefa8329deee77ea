package org.jalrenor.mc.clients.details;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The outcome of a connectivity check of a platform JPD: PLATFORM when its router answered the
 * ping, else CONNECTION_FAILED with the reason.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ServerDetailsResult {

    Status status;
    /**
     * Why the connection failed; null for PLATFORM.
     */
    @Nullable
    String message;

    public static ServerDetailsResult platform() {
        return new ServerDetailsResult(Status.PLATFORM, null);
    }

    public static ServerDetailsResult connectionFailed(String message) {
        return new ServerDetailsResult(Status.CONNECTION_FAILED, message);
    }

    public enum Status {
        PLATFORM,
        CONNECTION_FAILED
    }
}
