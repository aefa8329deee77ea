package org.jalrenor.mc.clients.legacy;

import javax.annotation.Nullable;

import lombok.Value;

import org.jalrenor.primitives.Version;

/**
 * An Artifactory version and how this client treats a JPD running it (see ArtifactoryVersionParser).
 */
@Value
public class VersionStatus {

    /**
     * Null when the version is unknown (LEGACY_SERVICE_UNKNOWN_VERSION).
     */
    @Nullable
    Version version;
    Status status;

    public enum Status {
        /**
         * A legacy JPD whose version could not be read.
         */
        LEGACY_SERVICE_UNKNOWN_VERSION,
        /**
         * 7.0.0 and above: Artifactory of a platform JPD.
         */
        ARTIFACTORY_FROM_PLATFORM,
        /**
         * Below the minimum legacy version, 6.2.0.
         */
        UNSUPPORTED_LEGACY_SERVICE,
        /**
         * A supported legacy JPD, from 6.2.0 up to 7.0.0.
         */
        LEGACY_SERVICE
    }
}
