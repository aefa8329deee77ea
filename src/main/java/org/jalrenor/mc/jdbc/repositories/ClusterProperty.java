package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Value;

/**
 * A row of mc_cluster_property.
 */
@Value
@Builder
public class ClusterProperty {
    String key;
    String value;
}
