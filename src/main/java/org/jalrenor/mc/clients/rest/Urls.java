package org.jalrenor.mc.clients.rest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.jalrenor.primitives.ServiceType;

/**
 * URLs of the services of a JPD. Platform layout: each service sits under its context on the
 * base URL, e.g. http://host/artifactory/api/system/version. Legacy layout: the same server root
 * holds only Artifactory and Access.
 */
@UtilityClass
public class Urls {

    private static final Map<ServiceType, String> CONTEXTS = Map.ofEntries(
            Map.entry(ServiceType.ACCESS, "access"),
            Map.entry(ServiceType.ARTIFACTORY, "artifactory"),
            Map.entry(ServiceType.DISTRIBUTION, "distribution"),
            Map.entry(ServiceType.MISSION_CONTROL, "mc"),
            Map.entry(ServiceType.XRAY, "xray"),
            Map.entry(ServiceType.ROUTER, "router"),
            Map.entry(ServiceType.INSIGHT_SERVER, "insight"),
            Map.entry(ServiceType.FRONT_END, "ui"),
            Map.entry(ServiceType.PIPELINES, "pipelines"),
            Map.entry(ServiceType.EVENT, "event"),
            Map.entry(ServiceType.METADATA, "metadata"),
            Map.entry(ServiceType.JFCONNECT, "jfconnect"),
            Map.entry(ServiceType.REPLICATOR, "replicator"),
            Map.entry(ServiceType.INTEGRATION, "integration"),
            Map.entry(ServiceType.OBSERVABILITY, "observability"),
            Map.entry(ServiceType.TRACKER, "tracker"));

    /**
     * Throws IllegalArgumentException for a malformed URL.
     */
    public static URL newUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL: " + url, e);
        }
    }

    /**
     * The URL of an endpoint (path and optional query, with or without a leading slash; empty for
     * the service root) of a service in the platform layout.
     */
    public static URL restServiceUrl(URL baseUrl, ServiceType serviceType, String endpoint) {
        String context = CONTEXTS.get(serviceType);
        if (context == null) {
            throw new IllegalArgumentException("No URL for service type " + serviceType);
        }
        String base = baseUrl.toString();
        String path = endpoint.startsWith("/") ? endpoint.substring(1) : endpoint;
        return newUrl((base.endsWith("/") ? base : base + "/") + context + (path.isEmpty() ? "" : "/" + path));
    }

    /**
     * Same as restServiceUrl, for a legacy JPD, which has only Artifactory and Access.
     */
    public static URL restLegacyServiceUrl(URL baseUrl, ServiceType serviceType, String endpoint) {
        if (serviceType != ServiceType.ARTIFACTORY && serviceType != ServiceType.ACCESS) {
            throw new IllegalArgumentException("A legacy JPD has no " + serviceType + " service");
        }
        return restServiceUrl(baseUrl, serviceType, endpoint);
    }
}
