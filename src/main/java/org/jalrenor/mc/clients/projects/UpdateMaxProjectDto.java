/*
 * Immutable value holding one maximum project count; Jackson builds it through the annotated
 * constructor and maps the field to the snake_case key max_total_projects.
 */
package org.jalrenor.mc.clients.projects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Value;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UpdateMaxProjectDto {
    int maxTotalProjects;

    @JsonCreator
    public UpdateMaxProjectDto(int maxTotalProjects) {
        this.maxTotalProjects = maxTotalProjects;
    }
}
