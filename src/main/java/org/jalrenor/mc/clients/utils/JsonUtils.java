/*
 * Reads one top-level attribute of a REST response's JSON body as a non-blank string, parsing the
 * whole body with the shared ObjectMapper.
 */
package org.jalrenor.mc.clients.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.common.util.ObjectMappers;

@UtilityClass
public class JsonUtils {

    /**
     * The result is empty when the attribute is missing, is not a JSON string, or is blank, so
     * {"id":5} and {"id":" "} both give empty; malformed JSON throws IOException.
     */
    public static Optional<String> getString(RestCallResponse response, String attributeName) throws IOException {
        return getJsonNode(response, attributeName)
                .filter(JsonNode::isTextual)
                .map(JsonNode::asText)
                .filter(Predicate.not(String::isBlank));
    }

    private static Optional<JsonNode> getJsonNode(RestCallResponse response, String attributeName) throws IOException {
        ObjectMapper objectMapper = ObjectMappers.objectMapper();
        JsonNode rootNode = objectMapper.readTree(response.getResponseBodyAsStream());
        // Optional.ofNullable guards a null root before the has check.
        return Optional.ofNullable(rootNode)
                .filter(node -> node.has(attributeName))
                .map(node -> node.get(attributeName));
    }
}
