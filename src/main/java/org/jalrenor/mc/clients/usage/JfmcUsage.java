/*
 * Immutable usage report for one product, listing features that each carry a count and free-form
 * attributes; Lombok builders assemble it and Jackson writes its properties under lowerCamelCase
 * names.
 */
package org.jalrenor.mc.clients.usage;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
@JsonNaming(PropertyNamingStrategies.LowerCamelCaseStrategy.class)
public class JfmcUsage {
    String productId;
    /**
     * When the builder never sets them, features and attributes start as empty collections rather
     * than null.
     */
    @Builder.Default
    List<Feature> features = new ArrayList<>();

    @Builder
    @Value
    @JsonNaming(PropertyNamingStrategies.LowerCamelCaseStrategy.class)
    public static class Feature {
        String featureId;
        int count;
        @Builder.Default
        Map<String, Object> attributes = new HashMap<>();
    }
}
