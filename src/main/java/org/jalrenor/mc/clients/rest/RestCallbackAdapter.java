package org.jalrenor.mc.clients.rest;

/**
 * A callback that ignores every outcome; subclasses override what they need.
 */
public abstract class RestCallbackAdapter<T> implements RestCallback<T> {

    @Override
    public void onSuccess(T entity) {
    }

    @Override
    public void onError(RestException error) {
    }
}
