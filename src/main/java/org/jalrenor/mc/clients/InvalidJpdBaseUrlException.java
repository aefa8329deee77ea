/*
 * Checked exception raised by JpdBaseUrl when a base URL string cannot be normalized or parsed as
 * an HTTP URL.
 */
package org.jalrenor.mc.clients;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public final class InvalidJpdBaseUrlException extends Exception {

    public InvalidJpdBaseUrlException(String message) {
        super(message);
    }

    public InvalidJpdBaseUrlException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidJpdBaseUrlException(Throwable cause) {
        super(cause);
    }
}
