/*
 * Stand-in for the platform's primitives library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.primitives;

import java.net.MalformedURLException;
import java.net.URL;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An absolute http or https URL. Equality compares the text, never the resolved host.
 */
@EqualsAndHashCode(of = "rawValue")
@ToString(of = "rawValue")
public final class HttpUrl {

    private final String rawValue;
    private final URL url;

    public HttpUrl(String rawValue) throws InvalidHttpUrlException {
        try {
            this.url = new URL(rawValue);
        } catch (MalformedURLException | NullPointerException e) {
            throw new InvalidHttpUrlException("Invalid URL: " + rawValue);
        }
        String protocol = url.getProtocol();
        if (!("http".equals(protocol) || "https".equals(protocol)) || url.getHost().isEmpty()) {
            throw new InvalidHttpUrlException("Not an http(s) URL with a host: " + rawValue);
        }
        this.rawValue = rawValue;
    }

    public URL getUrl() {
        return url;
    }

    public String getRawValue() {
        return rawValue;
    }
}
