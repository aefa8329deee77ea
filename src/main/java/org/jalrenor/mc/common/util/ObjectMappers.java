package org.jalrenor.mc.common.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ObjectMappers {

    /**
     * A new mapper on each call, so a caller may reconfigure the one it gets. It builds immutable
     * response classes through their constructors (parameter names, the build compiles with
     * -parameters), reads java.time values, and fails on unknown properties (Jackson's default).
     */
    public static ObjectMapper objectMapper() {
        return new ObjectMapper()
                .registerModule(new ParameterNamesModule(JsonCreator.Mode.PROPERTIES))
                .registerModule(new JavaTimeModule());
    }
}
