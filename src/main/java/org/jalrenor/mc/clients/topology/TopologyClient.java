/*
 * Asynchronous source of the current Topology; callers supply a callback and get back a future.
 */
package org.jalrenor.mc.clients.topology;

import java.util.concurrent.CompletableFuture;

import org.jalrenor.mc.clients.rest.RestCallback;

public interface TopologyClient {

    CompletableFuture<Topology> getTopology(RestCallback<Topology> callback);

}
