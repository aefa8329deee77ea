package org.jalrenor.mc.common.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import lombok.experimental.UtilityClass;

import org.jalrenor.primitives.InvalidHttpUrlException;

@UtilityClass
public class UrlUtils {

    /**
     * Normalizes an http(s) URL so that equal URLs give the same text: scheme and host in lower
     * case, the scheme's default port (80 for http, 443 for https) dropped, the path ending with
     * "/", user info, query and fragment dropped. E.g. "HTTP://Host:80/Path?x=1" gives
     * "http://host/Path/".
     *
     * @throws MalformedURLException    when the text is not a URL
     * @throws InvalidHttpUrlException  when it is not http(s) or has no host
     */
    public static String normalize(String originalUrl) throws MalformedURLException, InvalidHttpUrlException {
        if (originalUrl == null) {
            throw new MalformedURLException("URL is null");
        }
        URL url = new URL(originalUrl.trim());
        String scheme = url.getProtocol().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new InvalidHttpUrlException("Not an http(s) URL: " + originalUrl);
        }
        String host = url.getHost();
        if (host == null || host.isEmpty()) {
            throw new InvalidHttpUrlException("URL has no host: " + originalUrl);
        }
        int port = url.getPort();
        boolean defaultPort = port == -1 || port == url.getDefaultPort();
        String path = url.getPath();
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return scheme + "://" + host.toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port) + path;
    }
}
