package org.jalrenor.mc.clients.replication;

import com.fasterxml.jackson.annotation.JsonCreator;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * Response class for query about repositories (/api/repositories), camelCase JSON:
 * {"key", "type", "url", "packageType", "description"}.
 */
@Value
@Builder
@AllArgsConstructor(onConstructor_ = @JsonCreator)
public class RepositoryResponse {

    String key;
    /**
     * The repository type as Artifactory writes it, e.g. "REMOTE".
     */
    String type;
    String url;
    String packageType;
    @Nullable
    String description;
}
