/*
 * Stand-in for the platform's primitives library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.primitives;

import lombok.Value;

/**
 * The id of one node of a cluster.
 */
@Value
public class NodeId {
    String impl;
}
