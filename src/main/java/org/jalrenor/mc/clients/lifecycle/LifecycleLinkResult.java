/*
 * The immutable result of a retention-link lookup: the storage tier plus a cold-link service id
 * that may be null.
 */
package org.jalrenor.mc.clients.lifecycle;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class LifecycleLinkResult {
    public enum StorageType {
        COLD, WARM
    }

    String serviceId;
    StorageType storageType;
}
