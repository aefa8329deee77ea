package org.jalrenor.mc.clients;

import java.net.URL;

import javax.annotation.Nullable;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.rest.Urls;

@UtilityClass
@Slf4j
public class JpdClientPatches {

    /**
     * Returns the JPD base URL when no custom URL is given.
     * Otherwise returns the custom URL with a trailing "/artifactory" segment removed and ending with "/".
     */
    public static URL getPatchedCustomJpdUrl(@Nullable String customJpdUrlFromArtifactory, JpdBaseUrl jpdBaseUrl){
        if (customJpdUrlFromArtifactory == null) {
            return jpdBaseUrl.getUrl();
        }
        return Urls.newUrl(removeArtifactorySuffixIfNeeded(customJpdUrlFromArtifactory));
    }

    private static String removeArtifactorySuffixIfNeeded(String customJpdUrlFromArtifactory) {
        if (customJpdUrlFromArtifactory.endsWith("/artifactory/") || customJpdUrlFromArtifactory.endsWith("/artifactory")) {
            return customJpdUrlFromArtifactory.substring(0, customJpdUrlFromArtifactory.lastIndexOf("/artifactory")) + "/";
        }
        if (!customJpdUrlFromArtifactory.endsWith("/")) {
            return customJpdUrlFromArtifactory + "/";
        }
        return customJpdUrlFromArtifactory;
    }

}
