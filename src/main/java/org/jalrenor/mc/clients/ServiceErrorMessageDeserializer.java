/*
 * Turns an HTTP error response into one readable message: it parses the body as JSON and joins the
 * message fields it finds. If the body is blank, the status text is parsed in its place. When
 * parsing fails or gives no non-blank message, the result falls back to the status code and reason
 * phrase.
 */
package org.jalrenor.mc.clients;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.asynchttpclient.Response;
import org.jalrenor.mc.clients.rest.ErrorMessageDeserializer;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.mc.common.util.StringUtils;

/**
 * Deserializing micro services error messages.
 */
@Slf4j
public class ServiceErrorMessageDeserializer implements ErrorMessageDeserializer {

    private static final String ERRORS_KEY = "errors";
    private static final String MESSAGE_KEY = "message";

    @Override
    public String read(Response response) {
        // Stays null when parsing throws, which sends the method to the status code fallback.
        String message = null;
        String reasonPhrase = response.getStatusText();

        try {
            Map<String, Object> parsedJsonResponse = parseJson(getBodyAsString(response));
            message = extractMessagesFromErrorResponse(parsedJsonResponse);
        } catch (JsonProcessingException e) {
            // Non-JSON bodies are common and expected here, so they are logged only at debug
            // level.
            log.debug("Received error reasonPhrase with non-json content: '{}'", reasonPhrase, e);
        } catch (IOException e) {
            log.warn("I/O problem encountered when processing reasonPhrase content. Exception: {}", e.getMessage(), e);
        }

        if (StringUtils.isNotBlank(message)) {
            return message;
        }
        // fallback to error code
        return String.format("%d%s",
                response.getStatusCode(),
                StringUtils.isNotBlank(reasonPhrase) ? " " + reasonPhrase : "");
    }

    /**
     * An "errors" list wins over a top-level "message"; for errors
     * [{"message":"a"},{"message":"b"}] the result is "a, b". If neither key is present, the
     * result is empty and read falls back to the status code.
     */
    private static String extractMessagesFromErrorResponse(Map<String, Object> parsedJsonResponse) {
        List<String> messages = new ArrayList<>();

        if (parsedJsonResponse.containsKey(ERRORS_KEY)) {
            // Assumes each entry under "errors" is a JSON object; any other shape makes the cast
            // or the get fail at runtime.
            @SuppressWarnings("unchecked") Collection<Map<String, String>> errors =
                    (Collection<Map<String, String>>) parsedJsonResponse.get(ERRORS_KEY);
            errors.forEach(error -> messages.add(error.get(MESSAGE_KEY)));
        } else if (parsedJsonResponse.containsKey(MESSAGE_KEY)) {
            messages.add((String) parsedJsonResponse.get(MESSAGE_KEY));
        }

        return String.join(", ", messages);
    }

    private static String getBodyAsString(Response response) throws IOException {
        String body = IOUtils.toString(response.getResponseBodyAsStream(), StandardCharsets.UTF_8);
        // A blank body is replaced by the status text, which read then tries to parse as JSON too.
        if (StringUtils.isBlank(body)) {
            body = response.getStatusText();
        }
        return body;
    }

    private static Map<String, Object> parseJson(String json) throws IOException {
        // An empty input gives an empty map, which yields an empty message and so the status code
        // fallback.
        if (StringUtils.isEmpty(json)) {
            return Collections.emptyMap();
        }
        return ObjectMappers.objectMapper().readValue(json, new TypeReference<>() {});
    }
}
