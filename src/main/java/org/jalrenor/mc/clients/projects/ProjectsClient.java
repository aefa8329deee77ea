/*
 * Reads the count of used projects and sets the project limit through REST calls to the ACCESS
 * service. Each call is built as a RestCall and run by the injected RestExecutor. Both paths share
 * one projects prefix. The read parses its JSON body locally into an Optional, while the update
 * sends a JSON DTO and registers no deserializer.
 */
package org.jalrenor.mc.clients.projects;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.primitives.ServiceType;

/**
 * REST client for managing project-related operations.
 */
public class ProjectsClient {
    /**
     * Ends with a slash so the suffixes append directly, giving "api/v1/license/projects/used" and
     * "api/v1/license/projects/limit".
     */
    private static final String API_PROJECTS = "api/v1/license/projects/";
    private static final String API_GET_USED_PROJECTS = API_PROJECTS + "used";

    private static final String API_UPDATE_PROJECTS = API_PROJECTS + "limit";

    private final JpdBaseUrl jpdBaseUrl;
    private final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final RestExecutor callExecutor;

    public ProjectsClient(JpdBaseUrl jpdBaseUrl, JpdUrlResolverFactory jpdUrlResolverFactory, RestExecutor callExecutor) {
        this.jpdBaseUrl = jpdBaseUrl;
        this.jpdUrlResolverFactory = jpdUrlResolverFactory;
        this.callExecutor = callExecutor;
    }

    /**
     * The future and callback receive whatever deserializeUsedProjectsResponse returns for the
     * response body.
     */
    public CompletableFuture<Optional<Integer>> getUsedProjectsCount(RestCallback<Optional<Integer>> callback) {
        return callExecutor.execute(RestCall.builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ACCESS, API_GET_USED_PROJECTS))
                .deserializer(this::deserializeUsedProjectsResponse)
                .callback(callback)
                .build());
    }


    /**
     * Updates the maximum number of projects that can be used.
     *
     * @param maxProjects The new maximum number of projects.
     * @param callback    The callback to handle the response.
     * @return A CompletableFuture that completes when the update is done.
     */
    public CompletableFuture<Void> updateProjectLimit(RestCallback<Void> callback, int maxProjects) {
        // A PUT whose body wraps maxProjects in UpdateMaxProjectDto and is declared as JSON; the
        // future is typed Void because no deserializer reads a result back.
        return callExecutor.execute(RestCall.builder()
                .httpMethod(RestCall.Method.PUT)
                .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ACCESS, API_UPDATE_PROJECTS))
                .contentType("application/json")
                .body(new UpdateMaxProjectDto(maxProjects))
                .callback(callback)
                .build());
    }

    /**
     * Parses the body into UsedProjectsDto and extracts its used count; the Optional is empty only
     * when getProjectsUsed returns null.
     */
    Optional<Integer> deserializeUsedProjectsResponse(RestCallResponse response) throws IOException {
        UsedProjectsDto usedProjects
                = ObjectMappers.objectMapper()
                .readValue(response.getResponseBodyAsStream(), UsedProjectsDto.class);
        return Optional.of(usedProjects).map(UsedProjectsDto::getProjectsUsed);
    }
}
