/*
 * Token request parameters for Artifactory: its scopes, an audience equal to the service ID, and
 * the EXPIRES_NEVER lifetime.
 */
package org.jalrenor.mc.clients.utils;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ArtifactoryTokenUtils {

    public static List<String> getScopes(String artifactoryServiceId) {
        // For service ID abc this gives the immutable list [abc:admin, api:*].
        return List.of(String.format("%s:admin", artifactoryServiceId), "api:*");
    }

    public static String getAudience(String artifactoryServiceId) {
        return artifactoryServiceId;
    }

    public static long getExpiresIn() {
        return LazyServiceTokenProvider.EXPIRES_NEVER;
    }
}
