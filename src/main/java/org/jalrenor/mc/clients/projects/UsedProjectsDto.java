/*
 * Immutable value holding the number of projects in use, mapped by Jackson to projects_used; the
 * boxed Integer, unlike the int in the max-projects value, allows null.
 */
package org.jalrenor.mc.clients.projects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Value;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UsedProjectsDto {
    Integer projectsUsed;

    @JsonCreator
    public UsedProjectsDto(Integer projectsUsed) {
        this.projectsUsed = projectsUsed;
    }
}
