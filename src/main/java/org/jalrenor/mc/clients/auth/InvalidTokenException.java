/*
 * Checked exception whose message is the verification failure reason.
 */
package org.jalrenor.mc.clients.auth;

public class InvalidTokenException extends Exception {

    public InvalidTokenException(String message) {
        super(message);
    }
}
