/*
 * Shared YAML conversion for federation configuration, backed by one mapper that is configured
 * once when the class loads.
 */
package org.jalrenor.mc.clients.federation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;

import lombok.experimental.UtilityClass;

@UtilityClass
public class YamlUtils {

    // Note: YAMLMapper is a thread safe singleton
    private static final YAMLMapper YAML_MAPPER = new ConfiguredYamlMapper();

    public static String asString(Object object) throws JsonProcessingException {
        return YAML_MAPPER.writeValueAsString(object);
    }

    public static <T> T readValue(String content, Class<T> valueType) throws IOException {
        return YAML_MAPPER.readValue(content, valueType);
    }

    private static class ConfiguredYamlMapper extends YAMLMapper {

        /**
         * Null fields are left out of the written YAML. Unknown keys are ignored when reading, so
         * extra fields do not make parsing fail. The parameter-names module binds JsonCreator
         * constructor parameters by name, with single-argument constructors treated as
         * property-based.
         */
        private ConfiguredYamlMapper() {
            setSerializationInclusion(JsonInclude.Include.NON_NULL);
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            registerModule(new ParameterNamesModule(JsonCreator.Mode.PROPERTIES));
        }
    }
}
