package org.jalrenor.mc.license.util;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.common.util.StringUtils;

/**
 * Licence hashes as the licences API gives them: the hash followed by one character naming the
 * licence type (e.g. "0a1b2cE" is an Enterprise licence), except the free editions whose "hash"
 * is just their name.
 */
@UtilityClass
public class LicenseUtils {

    private static final Set<String> FREE_EDITIONS = Set.of("OSS", "JCR", "CE");

    /**
     * The licence type named by the last character of a hash.
     */
    private static final Map<Character, String> TYPE_BY_SUFFIX = Map.of(
            'T', "Trial",
            'C', "Commercial",
            'E', "Enterprise",
            'P', "Enterprise Plus",
            'D', "Edge",
            'H', "High Availability");

    /**
     * True when validThrough, licensedTo and type are all blank: an entry that holds no licence.
     */
    public static boolean isNullLicense(@Nullable String validThrough, @Nullable String licensedTo, @Nullable String type) {
        return StringUtils.isBlank(validThrough) && StringUtils.isBlank(licensedTo) && StringUtils.isBlank(type);
    }

    /**
     * True for the free editions "OSS", "JCR" and "CE", whose hash carries no type suffix.
     */
    public static boolean isLicenseOssOrJcrOrCE(@Nullable String hash) {
        return hash != null && FREE_EDITIONS.contains(hash);
    }

    /**
     * The licence type of a hash: the free edition's name for "OSS", "JCR" and "CE", else the type
     * its last character names (T Trial, C Commercial, E Enterprise, P Enterprise Plus, D Edge,
     * H High Availability).
     *
     * @throws IllegalArgumentException for an empty hash or an unknown suffix
     */
    public static String parseFromHash(@Nullable String hash) {
        if (StringUtils.isEmpty(hash)) {
            throw new IllegalArgumentException("No licence hash");
        }
        if (isLicenseOssOrJcrOrCE(hash)) {
            return hash;
        }
        char suffix = hash.charAt(hash.length() - 1);
        String type = TYPE_BY_SUFFIX.get(suffix);
        if (type == null) {
            throw new IllegalArgumentException("Unknown licence type suffix '" + suffix + "'");
        }
        return type;
    }
}
