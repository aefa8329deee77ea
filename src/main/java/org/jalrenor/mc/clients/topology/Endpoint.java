/*
 * Immutable value for one network endpoint of a service: a port, a secure flag and a path list
 * that defaults to empty when the builder leaves it unset.
 */
package org.jalrenor.mc.clients.topology;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@EqualsAndHashCode
@ToString
public final class Endpoint {
    private final int port;
    private final boolean secure;
    @Builder.Default
    private final List<String> paths = new ArrayList<>();
}
