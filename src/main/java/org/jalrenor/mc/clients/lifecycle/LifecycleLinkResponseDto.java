/*
 * An immutable Jackson target for the retention-link response, with snake_case JSON names such as
 * service_id and storage_type.
 */
package org.jalrenor.mc.clients.lifecycle;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Value;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LifecycleLinkResponseDto {
    String serviceId;
    LifecycleLinkResult.StorageType storageType;

    /**
     * Overrides the naming strategy, which would otherwise expect cold_link.
     */
    @JsonProperty("retention_cold_link")
    ColdLink coldLink;

    @Value
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class ColdLink {
        String serviceId;
        String url;
    }
}
