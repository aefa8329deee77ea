/*
 * Immutable value holding the raw bytes of one response body.
 */
package org.jalrenor.mc.clients.edgestatus;

import lombok.Value;

@Value
public class EdgeStatus {
    byte[] data;
}
