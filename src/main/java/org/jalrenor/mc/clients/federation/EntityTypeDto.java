/*
 * Kinds of federated entities. The helpers build sets ordered by declaration order, because
 * TreeSet sorts enum constants by ordinal.
 */
package org.jalrenor.mc.clients.federation;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

public enum EntityTypeDto {

    users,
    groups,
    permissions,
    tokens;

    public static SortedSet<EntityTypeDto> newSet(EntityTypeDto... dtos) {
        return new TreeSet<>(Arrays.asList(dtos));
    }

    public static SortedSet<EntityTypeDto> all() {
        return newSet(values());
    }
}
