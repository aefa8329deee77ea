/*
 * Stand-in for the platform's primitives library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.primitives;

import java.util.Set;

import lombok.Value;

/**
 * The nodes that currently form the cluster.
 */
@Value
public class Membership {
    Set<NodeId> nodeIds;
}
