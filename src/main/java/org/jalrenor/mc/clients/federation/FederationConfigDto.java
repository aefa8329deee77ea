/*
 * Jackson binding model for a federation configuration document with kebab-case keys. The root
 * holds a federation section, which splits into inbound service-id mappings and outbound sync
 * settings with per-server overrides. Every nested section except permission filters collects
 * unrecognized keys through its any-setter and writes them back through its any-getter, so unknown
 * settings survive a read-then-write round trip. Lombok generates accessors, value equality over
 * all fields, builders and a no-argument constructor; Jackson uses that constructor and then fills
 * fields through setters.
 */
package org.jalrenor.mc.clients.federation;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor(onConstructor_ = @JsonCreator)
@Builder
@JsonNaming(PropertyNamingStrategies.KebabCaseStrategy.class)
public class FederationConfigDto {

    private FederationDto federation;
    /**
     * Returns a new empty mutable map on every call, of the type each nested class uses for its
     * extraneous properties.
     */
    public static Map<String, Object> newExtraneousProperties() {
        return new HashMap<>();
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor(onConstructor_ = @JsonCreator)
    @Builder
    @JsonNaming(PropertyNamingStrategies.KebabCaseStrategy.class)
    public static class FederationDto {
        private InboundDto inbound;
        private OutboundDto outbound;
        /**
         * The any-getter makes Jackson write each map entry as a sibling key of the declared
         * properties rather than as a nested object.
         */
        @Getter(onMethod_ = @JsonAnyGetter)
        private Map<String, Object> extraneousProperties;

        @JsonAnySetter
        public void addExtraneousProperty(String propertyKey, Object value) {
            // The map is created lazily because the no-argument constructor leaves it null; a
            // repeated key overwrites the earlier value.
            if (extraneousProperties == null) extraneousProperties = new HashMap<>();
            extraneousProperties.put(propertyKey, value);
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor(onConstructor_ = @JsonCreator)
    @Builder
    @JsonNaming(PropertyNamingStrategies.KebabCaseStrategy.class)
    public static class OutboundDto {
        /**
         * ALWAYS keeps the key in the output even when the set is null, overriding any mapper-wide
         * rule that drops nulls or empties.
         */
        @JsonInclude(value = JsonInclude.Include.ALWAYS)
        private SortedSet<EntityTypeDto> entityTypesToSync;
        @JsonInclude(value = JsonInclude.Include.ALWAYS)
        private Set<ServerDto> servers;
        @Getter(onMethod_ = @JsonAnyGetter)
        private Map<String, Object> extraneousProperties;

        @JsonAnySetter
        public void addExtraneousProperty(String propertyKey, Object value) {
            if (extraneousProperties == null) extraneousProperties = new HashMap<>();
            extraneousProperties.put(propertyKey, value);
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor(onConstructor_ = @JsonCreator)
    @Builder
    @JsonNaming(PropertyNamingStrategies.KebabCaseStrategy.class)
    public static class ServerDto {
        private String name;
        private String url;
        /**
         * Jackson backs a SortedSet with a TreeSet by default, so iteration order follows the
         * natural ordering of the element type.
         */
        private SortedSet<EntityTypeDto> entityTypesToSync;
        private PermissionFiltersDto permissionFilters;
        @Getter(onMethod_ = @JsonAnyGetter)
        private Map<String, Object> extraneousProperties;

        @JsonAnySetter
        public void addExtraneousProperty(String propertyKey, Object value) {
            if (extraneousProperties == null) extraneousProperties = new HashMap<>();
            extraneousProperties.put(propertyKey, value);
        }

        /**
         * Duplicates collapse by the generated equals, which compares every field including
         * extraneous properties.
         */
        public static Set<ServerDto> newSet(ServerDto... dtos) {
            return new HashSet<>(Arrays.asList(dtos));
        }

        /**
         * Declaring canEqual stops Lombok from generating its own; the generated equals still
         * calls it for symmetric comparison with subclasses.
         */
        protected boolean canEqual(Object other) {
            return other instanceof ServerDto;
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor(onConstructor_ = @JsonCreator)
    @Builder
    @JsonNaming(PropertyNamingStrategies.KebabCaseStrategy.class)
    public static class InboundDto {
        /**
         * Two mappings with the same from and to values but different extraneous properties are
         * unequal, so both stay in the set.
         */
        private Set<ServiceIdMappingDto> serviceIdMapping;
        @Getter(onMethod_ = @JsonAnyGetter)
        private Map<String, Object> extraneousProperties;

        @JsonAnySetter
        public void addExtraneousProperty(String propertyKey, Object value) {
            if (extraneousProperties == null) extraneousProperties = new HashMap<>();
            extraneousProperties.put(propertyKey, value);
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor(onConstructor_ = @JsonCreator)
    @Builder
    @JsonNaming(PropertyNamingStrategies.KebabCaseStrategy.class)
    public static class ServiceIdMappingDto {
        private String from;
        private String to;
        @Getter(onMethod_ = @JsonAnyGetter)
        private Map<String, Object> extraneousProperties;

        @JsonAnySetter
        public void addExtraneousProperty(String propertyKey, Object value) {
            if (extraneousProperties == null) extraneousProperties = new HashMap<>();
            extraneousProperties.put(propertyKey, value);
        }

        /**
         * Same behaviour as the server factory: the varargs are copied into a new mutable HashSet.
         */
        public static Set<ServiceIdMappingDto> newSet(ServiceIdMappingDto... dtos) {
            return new HashSet<>(Arrays.asList(dtos));
        }
    }

    /**
     * This class has no any-setter, so unknown keys under permission filters are not kept; the
     * mapper's unknown-property setting decides what happens to them.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor(onConstructor_ = @JsonCreator)
    @Builder
    @JsonNaming(PropertyNamingStrategies.KebabCaseStrategy.class)
    public static class PermissionFiltersDto {
        private List<String> includePatterns;
        private List<String> excludePatterns;
    }
}
