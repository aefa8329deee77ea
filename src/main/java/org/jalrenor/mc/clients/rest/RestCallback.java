package org.jalrenor.mc.clients.rest;

import org.jalrenor.primitives.ServiceType;

/**
 * Hears the outcome of a call: once, after any retries.
 */
public interface RestCallback<T> {

    void onSuccess(T entity);

    void onError(RestException error);

    /**
     * False keeps a retrying executor from sending the call again.
     */
    default boolean canBeRetried() {
        return true;
    }

    /**
     * Called instead of onError when the service answered 404; by default reported to onError.
     */
    default void onNotFoundStatus(RestUrlResolver restCallUrl, ServiceType respondingServiceType, String errorMessage) {
        onError(new UnreachableException(restCallUrl, errorMessage, null, true));
    }
}
