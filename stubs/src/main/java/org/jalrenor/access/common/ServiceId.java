/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;

/**
 * The Access client's service id, "type@id" (for example "jfmc@01abc"). In JSON it is its
 * formatted string.
 */
@EqualsAndHashCode
public final class ServiceId {

    private final String formattedName;

    private ServiceId(String formattedName) {
        this.formattedName = formattedName;
    }

    /**
     * Throws IllegalArgumentException when the text is not of the form "type@id".
     */
    @JsonCreator
    public static ServiceId fromFormattedName(String formattedName) {
        int at = formattedName == null ? -1 : formattedName.indexOf('@');
        if (at <= 0 || at == formattedName.length() - 1) {
            throw new IllegalArgumentException("Not a service id: " + formattedName);
        }
        return new ServiceId(formattedName);
    }

    @JsonValue
    public String getFormattedName() {
        return formattedName;
    }

    @Override
    public String toString() {
        return formattedName;
    }
}
