/*
 * Immutable holder for used storage space, kept as unparsed text.
 */
package org.jalrenor.mc.clients.storage;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class StorageInfo {
    String usedSpace;
}
