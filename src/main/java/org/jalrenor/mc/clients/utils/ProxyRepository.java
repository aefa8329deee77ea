/*
 * Looks up the stored proxy setting, if any.
 */
package org.jalrenor.mc.clients.utils;

import java.util.Optional;

import org.jalrenor.mc.clients.rest.Proxy;

public interface ProxyRepository {
    Optional<Proxy> find();
}
