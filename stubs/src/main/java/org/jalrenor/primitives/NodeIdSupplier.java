/*
 * Stand-in for the platform's primitives library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.primitives;

import java.util.function.Supplier;

/**
 * Supplies the id of the current node.
 */
@FunctionalInterface
public interface NodeIdSupplier extends Supplier<NodeId> {
}
