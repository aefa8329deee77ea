/*
 * Validated, normalized base URL of a JPD, paired with a flag marking it as legacy. The factory
 * methods run the raw string through UrlUtils.normalize and HttpUrl and turn both parse failures
 * into InvalidJpdBaseUrlException. Instances compare by URL and flag.
 */
package org.jalrenor.mc.clients;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jalrenor.mc.common.util.UrlUtils;
import org.jalrenor.primitives.HttpUrl;
import org.jalrenor.primitives.InvalidHttpUrlException;

@EqualsAndHashCode(doNotUseGetters = true)
@ToString(doNotUseGetters = true)
public final class JpdBaseUrl {

    @Nonnull
    private final HttpUrl url;

    @Getter
    private final boolean legacy;

    private JpdBaseUrl(String originalUrl, boolean legacy) throws InvalidJpdBaseUrlException {
        this.legacy = legacy;
        this.url = createUrl(originalUrl);
    }

    public static JpdBaseUrl create(String originalUrl, boolean legacy) throws InvalidJpdBaseUrlException {
        return new JpdBaseUrl(originalUrl, legacy);
    }

    public static JpdBaseUrl ofPlatform(String originalUrl) throws InvalidJpdBaseUrlException {
        return create(originalUrl, false);
    }

    public static JpdBaseUrl ofLegacy(String originalUrl) throws InvalidJpdBaseUrlException {
        return create(originalUrl, true);
    }

    /**
     * Builds a new instance of a fixed platform URL on each call; that constant is expected to
     * parse, so a failure becomes an AssertionError.
     */
    public static JpdBaseUrl local() {
        try {
            return ofPlatform("http://jpd.local/");
        } catch (InvalidJpdBaseUrlException e) {
            throw new AssertionError(e);
        }
    }

    private HttpUrl createUrl(String originalUrl) throws InvalidJpdBaseUrlException {
        try {
            return new HttpUrl(UrlUtils.normalize(originalUrl));
        } catch (MalformedURLException e) {
            // Only the cause is kept, so the exception message comes from the cause's toString().
            throw new InvalidJpdBaseUrlException(e);
        } catch (InvalidHttpUrlException e) {
            throw new InvalidJpdBaseUrlException(e.getMessage(), e);
        }
    }

    public URL getUrl() {
        return url.getUrl();
    }

    public String getRawValue() {
        return url.getRawValue();
    }

    /**
     * Both fields are compared, so a legacy instance with the local address is not local.
     */
    public boolean isLocal() {
        return local().equals(this);
    }

}
