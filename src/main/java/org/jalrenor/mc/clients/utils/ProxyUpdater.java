package org.jalrenor.mc.clients.utils;

import java.util.Optional;

import javax.annotation.Nullable;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.clients.CachingProxyProvider;
import org.jalrenor.mc.clients.rest.Proxy;

@UtilityClass
public class ProxyUpdater {
    /**
     * Updates the cached proxy (if necessary)
     *
     * @param proxy new proxy, NULL for disable
     * @return true if proxy provider has changed getProxy() output, false otherwise
     */
    public static boolean update(CachingProxyProvider proxyProvider, @Nullable Proxy proxy) {
        Optional<Proxy> currentProxy = proxyProvider.getProxy();
        // && binds before ||. A change is reported when a set proxy differs from the new one (null
        // disables it) or when none was set and one is given. Empty plus null changes nothing.
        if (currentProxy.isPresent() && !currentProxy.get().equals(proxy) || currentProxy.isEmpty() && proxy != null) {
            proxyProvider.setProxy(proxy);
            return true;
        }

        return false;
    }
}
