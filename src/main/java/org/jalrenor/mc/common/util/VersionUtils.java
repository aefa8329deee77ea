package org.jalrenor.mc.common.util;

import lombok.experimental.UtilityClass;

import org.jalrenor.primitives.Version;

@UtilityClass
public class VersionUtils {

    /**
     * True when version is equal to or newer than minimum.
     */
    public static boolean isAtLeast(Version version, Version minimum) {
        return version.compareTo(minimum) >= 0;
    }

    /**
     * True when version is strictly older than other.
     */
    public static boolean isLessThan(Version version, Version other) {
        return version.compareTo(other) < 0;
    }
}
