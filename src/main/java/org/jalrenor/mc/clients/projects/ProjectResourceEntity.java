/*
 * Mutable holder for a resource's name, its sharing projects and its shared-with-all flag.
 */
package org.jalrenor.mc.clients.projects;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Value;

@Builder
@Data
@AllArgsConstructor
public class ProjectResourceEntity {
    private String resourceName;
    private Set<SharedProject> sharedProjects;
    private boolean isSharedWithAllProjects;

    // Shared projects are identified by their key only
    @Value
    @Builder
    public static class SharedProject {
        private String projectKey;
        /**
         * Two entries keyed "p1" with names "A" and "B" are equal, so a HashSet keeps only the
         * first added.
         */
        @EqualsAndHashCode.Exclude
        private String projectName;
    }
}
