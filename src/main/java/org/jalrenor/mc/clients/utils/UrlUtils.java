/*
 * Normalizes a JPD base URL with the common UrlUtils and turns both of its parse failures into
 * InvalidJpdBaseUrlException.
 */
package org.jalrenor.mc.clients.utils;

import java.net.MalformedURLException;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.primitives.InvalidHttpUrlException;

@UtilityClass
public class UrlUtils {
    public static String normalize(String originalUrl) throws InvalidJpdBaseUrlException {
        try {
            return org.jalrenor.mc.common.util.UrlUtils.normalize(originalUrl);
        } catch (MalformedURLException | InvalidHttpUrlException e) {
            // The original exception is kept as the cause.
            throw new InvalidJpdBaseUrlException(e);
        }
    }
}
