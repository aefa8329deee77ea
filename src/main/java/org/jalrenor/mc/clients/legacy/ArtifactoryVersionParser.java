/*
 * Classifies a version into a support status by comparing it against two thresholds, 6.2.0 and
 * 7.0.0.
 */
package org.jalrenor.mc.clients.legacy;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.common.util.VersionUtils;
import org.jalrenor.primitives.Version;

/**
 * Class to parse version of legacy supported services
 * "6.5.0" --> LEGACY_SERVICE
 * "5.8.0" --> Status.UNSUPPORTED_LEGACY_SERVICE
 * "7.0.0" --> ARTIFACTORY_FROM_PLATFORM
 */
@UtilityClass
@Slf4j
public class ArtifactoryVersionParser {

    public static final Version MINIMUM_LEGACY_VERSION = new Version("6.2.0");

    private static final Version MINIMUM_PLATFORM_VERSION = new Version("7.0.0");

    /**
     * Checks run in order: null first so the comparisons never see a missing version, then at
     * least 7.0.0, then below 6.2.0, and anything else is LEGACY_SERVICE; so 6.2.0 itself is
     * supported legacy and 6.9.9 is legacy, not platform.
     */
    public static VersionStatus versionStatus(Version version) {
        if (version == null) {
            return new VersionStatus(version, VersionStatus.Status.LEGACY_SERVICE_UNKNOWN_VERSION);
        } else if (VersionUtils.isAtLeast(version, MINIMUM_PLATFORM_VERSION)) {
            return new VersionStatus(version, VersionStatus.Status.ARTIFACTORY_FROM_PLATFORM);
        } else if(VersionUtils.isLessThan(version, MINIMUM_LEGACY_VERSION)) {
            return new VersionStatus(version, VersionStatus.Status.UNSUPPORTED_LEGACY_SERVICE);
        } else {
            return new VersionStatus(version, VersionStatus.Status.LEGACY_SERVICE);
        }
    }
}
