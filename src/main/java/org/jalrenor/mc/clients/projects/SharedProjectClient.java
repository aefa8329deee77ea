/*
 * Converts between the access service's DESTINATION project resources and the local
 * ProjectResourceEntity model, keyed by JPD name. Reads fetch a project's destinations and resolve
 * each shared project key to a name with one client lookup per key. Writes convert the local model
 * back, keeping only project keys, then upsert or remove it. Every public method first checks that
 * the client exists; if it doesn't, the method logs a warning and returns an empty map or does
 * nothing.
 */
package org.jalrenor.mc.clients.projects;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.project.GrpcProjectClient;
import org.jalrenor.access.client.project.ProjectResourceStatus;
import org.jalrenor.access.client.project.ProjectSlimEntity;
import org.jalrenor.access.common.ResourceType;

@Slf4j
@AllArgsConstructor
public class SharedProjectClient {

    private final GrpcProjectClient grpcProjectClient;

    public Map<String, ProjectResourceEntity> fetchJpdDestinationsForProject(String projectKey) {
        if (grpcProjectClient == null) {
            log.warn("GrpcProjectClient is null, cannot fetch JPD destinations for project");
            return new HashMap<>();
        }

        // Keys of the returned map are resource names, reused both as the JPD name and as the key
        // of the result map.
        Map<String, org.jalrenor.access.client.project.ProjectResourceEntity> projectResourceEntitiesMap =
                grpcProjectClient.getProjectResourceEntitiesMap(projectKey, ResourceType.DESTINATION, false);

        Map<String, ProjectResourceEntity> projectResourceEntities = new HashMap<>();

        projectResourceEntitiesMap.forEach((jpdName, projectResourceEntity) -> {
            // Stays empty for resources shared with all projects, since their key list is never
            // read.
            Set<ProjectResourceEntity.SharedProject> sharedProjects = new HashSet<>();

            // Only try to fetch shared projects if not shared with all projects
            if (!isSharedWithAllProjects(projectResourceEntity)) {
                projectResourceEntity.getSharedWithProjects()
                        .forEach(projKey -> {
                            // One lookup per shared key; a key that resolves to null is logged and
                            // dropped, so the set can be smaller than the key list. For example,
                            // keys a and b with b unknown yield a set holding only a.
                            ProjectSlimEntity slimProjectEntity = grpcProjectClient.getProjectSlimEntity(projKey);
                            if (slimProjectEntity != null) {
                                sharedProjects.add(ProjectResourceEntity.SharedProject.builder()
                                        .projectName(slimProjectEntity.getName())
                                        .projectKey(slimProjectEntity.getProjectKey())
                                        .build());
                            } else {
                                log.warn("Project with key {} not found", projKey);
                            }
                        });
            }

            // The name comes from the map key, not from the fetched entity.
            ProjectResourceEntity newProjectResourceEntity = new ProjectResourceEntity(
                    jpdName,
                    sharedProjects,
                    isSharedWithAllProjects(projectResourceEntity)
            );

            projectResourceEntities.put(jpdName, newProjectResourceEntity);
        });

        return projectResourceEntities;
    }

    public void shareJpdWithProjects(String projectKey, ProjectResourceEntity mcProjectResource) {
        if (grpcProjectClient == null) {
            log.warn("GrpcProjectClient is null, cannot share project with JPD");
            return;
        }

        // Project names are dropped and the flag maps only to SHARED_WITH_ALL or NONE, so a
        // SHARED_WITH_ALL_TARGET resource read by the fetch method is written back as
        // SHARED_WITH_ALL. getSharedProjects must be non-null or the stream call throws.
        org.jalrenor.access.client.project.ProjectResourceEntity  projectResource =
                org.jalrenor.access.client.project.ProjectResourceEntity.builder()
                        .resourceName(mcProjectResource.getResourceName())
                        .sharedWithProjects(mcProjectResource.getSharedProjects().stream()
                                .map(ProjectResourceEntity.SharedProject::getProjectKey)
                                .collect(Collectors.toSet()))
                        .resourceStatus(mcProjectResource.isSharedWithAllProjects() ?
                                ProjectResourceStatus.SHARED_WITH_ALL : ProjectResourceStatus.NONE)
                        .build();
        grpcProjectClient.upsertProjectResource(projectKey,
                ResourceType.DESTINATION, projectResource, false);
    }

    public void removeProjectResource(String projectKey, String jpdName) {
        if (grpcProjectClient == null) {
            log.warn("GrpcProjectClient is null, cannot remove JPD destinations for project");
            return;
        }
        grpcProjectClient.removeProjectResource(projectKey, ResourceType.DESTINATION, jpdName);
    }

    /**
     * Both all-project statuses count as shared with all; any other status means the explicit key
     * list applies.
     */
    private boolean isSharedWithAllProjects(org.jalrenor.access.client.project.ProjectResourceEntity projectResource) {
        return projectResource.getResourceStatus() == ProjectResourceStatus.SHARED_WITH_ALL
                || projectResource.getResourceStatus() == ProjectResourceStatus.SHARED_WITH_ALL_TARGET;
    }
}
