/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client.project;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientException;
import org.jalrenor.access.client.AccessClientHttpException;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.client.http.RestRequest;
import org.jalrenor.client.http.RestResponse;
import org.jalrenor.common.JsonUtils;

/**
 * The project resources of Access, over HTTP at {ACCESS}/api/v1/projects (the real library speaks
 * gRPC, hence the name). Every failure is unchecked: a non-2xx answer is an
 * AccessClientHttpException; Access not reachable, an unreadable answer or one larger than the
 * maximum inbound message size is an AccessClientException.
 */
public class GrpcProjectClient {

    private final AccessClient accessClient;
    private final String accessUrl;
    private final int maxInboundMessageSize;
    /**
     * Resource maps read, by [project key, resource type]; a write drops the entry it touches.
     */
    private final Map<List<String>, Map<String, ProjectResourceEntity>> cache = new ConcurrentHashMap<>();

    /**
     * @param accessUrl             the Access root URL, without trailing slash
     * @param maxInboundMessageSize the largest answer body accepted, in bytes
     */
    public GrpcProjectClient(AccessClient accessClient, String accessUrl, int maxInboundMessageSize) {
        this.accessClient = accessClient;
        this.accessUrl = accessUrl;
        this.maxInboundMessageSize = maxInboundMessageSize;
    }

    /**
     * The project's resources of the type, by resource name. With fromCache, answers from the
     * cache when it holds this project and type; otherwise reads them from Access and caches them.
     */
    public Map<String, ProjectResourceEntity> getProjectResourceEntitiesMap(String projectKey, ResourceType resourceType,
            boolean fromCache) {
        List<String> cacheKey = List.of(projectKey, resourceType.name());
        if (fromCache) {
            Map<String, ProjectResourceEntity> cached = cache.get(cacheKey);
            if (cached != null) {
                return new LinkedHashMap<>(cached);
            }
        }
        String url = resourcesUrl(projectKey, resourceType);
        RestResponse response = send("GET", url, null);
        if (!response.isSuccessful()) {
            throw httpFailure("GET", url, response);
        }
        Map<String, ProjectResourceEntity> resources = read("GET", url, response, ResourceMap.class).entries;
        cache.put(cacheKey, resources);
        return new LinkedHashMap<>(resources);
    }

    /**
     * The project with the key, or null when Access does not know it (404).
     */
    public ProjectSlimEntity getProjectSlimEntity(String projectKey) {
        String url = accessUrl + "/api/v1/projects/" + segment(projectKey);
        RestResponse response = send("GET", url, null);
        if (response.getStatusCode() == 404) {
            return null;
        }
        if (!response.isSuccessful()) {
            throw httpFailure("GET", url, response);
        }
        return read("GET", url, response, ProjectSlimEntity.class);
    }

    /**
     * Creates or replaces the resource (named by its resourceName) in the project. With
     * failIfExists an existing resource makes Access answer 409; an unknown project is a 404.
     */
    public void upsertProjectResource(String projectKey, ResourceType resourceType, ProjectResourceEntity resource,
            boolean failIfExists) {
        if (resource.getResourceName() == null) {
            throw new IllegalArgumentException("The project resource has no name");
        }
        String url = resourcesUrl(projectKey, resourceType) + "/" + segment(resource.getResourceName())
                + "?fail_if_exists=" + failIfExists;
        cache.remove(List.of(projectKey, resourceType.name()));
        RestResponse response = send("PUT", url, JsonUtils.getInstance().valueToByteArray(resource));
        if (!response.isSuccessful()) {
            throw httpFailure("PUT", url, response);
        }
    }

    /**
     * Removes the resource from the project; a resource Access does not hold is a 404.
     */
    public void removeProjectResource(String projectKey, ResourceType resourceType, String resourceName) {
        String url = resourcesUrl(projectKey, resourceType) + "/" + segment(resourceName);
        cache.remove(List.of(projectKey, resourceType.name()));
        RestResponse response = send("DELETE", url, null);
        if (!response.isSuccessful()) {
            throw httpFailure("DELETE", url, response);
        }
    }

    private String resourcesUrl(String projectKey, ResourceType resourceType) {
        return accessUrl + "/api/v1/projects/" + segment(projectKey) + "/resources/" + resourceType.name();
    }

    private RestResponse send(String method, String url, byte[] jsonBody) {
        RestRequest.RestRequestBuilder request = RestRequest.builder().method(method).url(url);
        if (jsonBody != null) {
            request.contentType("application/json").body(jsonBody);
        }
        RestResponse response;
        try {
            response = accessClient.restCall(request.build());
        } catch (IOException e) {
            throw new AccessClientException(method + " " + url + " failed: " + e.getMessage(), e);
        }
        if (response.getBody() != null && response.getBody().length > maxInboundMessageSize) {
            throw new AccessClientException("The answer of " + method + " " + url + " is larger than "
                    + maxInboundMessageSize + " bytes");
        }
        return response;
    }

    private static <T> T read(String method, String url, RestResponse response, Class<T> type) {
        byte[] body = response.getBody() == null ? "{}".getBytes(StandardCharsets.UTF_8) : response.getBody();
        try {
            return JsonUtils.getInstance().readValue(body, type);
        } catch (UncheckedIOException e) {
            throw new AccessClientException("Cannot read the answer of " + method + " " + url, e);
        }
    }

    private static AccessClientHttpException httpFailure(String method, String url, RestResponse response) {
        return new AccessClientHttpException(response.getStatusCode(),
                method + " " + url + " failed with " + response.getStatusCode(), response.getBodyAsString());
    }

    private static String segment(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * A JSON object whose every field is a resource.
     */
    private static final class ResourceMap {
        @JsonAnySetter
        private final Map<String, ProjectResourceEntity> entries = new LinkedHashMap<>();
    }
}
