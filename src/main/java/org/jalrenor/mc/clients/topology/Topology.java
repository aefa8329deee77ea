/*
 * Immutable set of services from one topology fetch, together with the raw response body it was
 * built from.
 */
package org.jalrenor.mc.clients.topology;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@Builder
@EqualsAndHashCode
public final class Topology {
    @Builder.Default
    private final List<Service> services = new ArrayList<>();
    /**
     * Left out of equals and hashCode, so topologies with the same services compare equal whatever
     * their raw bytes.
     */
    @EqualsAndHashCode.Exclude
    private final byte[] raw;

    @Override
    public String toString() {
        // Renders the raw bytes as UTF-8 text instead of the default array form.
        return "Topology(services=" + getServices() + ", raw=" + (getRaw() == null ? null : new String(getRaw(), StandardCharsets.UTF_8)) + ")";
    }
}
