/*
 * Null-tolerant string checks; isNotBlank is simply the negation of isBlank, so the two always
 * agree on every input.
 */
package org.jalrenor.mc.common.util;

import javax.annotation.Nullable;

import lombok.experimental.UtilityClass;

@UtilityClass
public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(@Nullable String value) {
        // The null test comes first, so value.isEmpty() is never called on null.
        return value == null || value.isEmpty();
    }

    /**
     * True for null, "" or whitespace only.
     */
    public static boolean isBlank(@Nullable String value) {
        return value == null || value.isBlank();
    }

    public static boolean isNotBlank(@Nullable String value) {
        return !isBlank(value);
    }
}
