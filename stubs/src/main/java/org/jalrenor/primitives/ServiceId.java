/*
 * Stand-in for the platform's primitives library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.primitives;

import lombok.EqualsAndHashCode;

/**
 * A service id in its formatted form "type@id", for example "jfrt@01abc".
 */
@EqualsAndHashCode
public final class ServiceId {

    private final String formattedString;

    private ServiceId(String formattedString) {
        this.formattedString = formattedString;
    }

    /**
     * Throws IllegalArgumentException when the text is not of the form "type@id".
     */
    public static ServiceId of(String formattedString) {
        int at = formattedString == null ? -1 : formattedString.indexOf('@');
        if (at <= 0 || at == formattedString.length() - 1) {
            throw new IllegalArgumentException("Not a service id: " + formattedString);
        }
        return new ServiceId(formattedString);
    }

    public String getFormattedString() {
        return formattedString;
    }

    @Override
    public String toString() {
        return formattedString;
    }
}
