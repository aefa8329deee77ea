package org.jalrenor.mc.clients;

import java.net.URL;
import java.text.MessageFormat;

/**
 * Exception indicating that a JWT could not be built with the join key
 */
public class BadTokenJpdException extends Exception {

    private static final String MESSAGE = "Invalid token: format error for {0}";

    /**
     * Created by AccessExceptionMapper from the Access resolver's URL when a join-key JWT cannot
     * be built.
     */
    public BadTokenJpdException(URL url, Throwable cause) {
        super(MessageFormat.format(MESSAGE, url.toString()), cause);
    }
}
