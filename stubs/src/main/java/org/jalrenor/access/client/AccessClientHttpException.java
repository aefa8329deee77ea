/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.jalrenor.common.JsonUtils;

/**
 * A non-2xx answer: its status, a message and the raw body, whose {"errors":[{"code","message"}]}
 * getErrorsModel reads.
 */
@Getter
public class AccessClientHttpException extends AccessClientException {

    private final int statusCode;
    private final String body;

    public AccessClientHttpException(int statusCode, String message, String body) {
        super(message);
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * The errors of the body; empty when the body is missing, not JSON, or has no "errors" array.
     */
    public ErrorsModel getErrorsModel() {
        List<ErrorsModel.MessageModel> errors = new ArrayList<>();
        if (body != null && !body.isBlank()) {
            try {
                JsonNode root = JsonUtils.getInstance().readValue(body.getBytes(StandardCharsets.UTF_8), JsonNode.class);
                for (JsonNode error : root == null ? List.<JsonNode>of() : root.path("errors")) {
                    errors.add(new ErrorsModel.MessageModel(textOrNull(error, "code"), textOrNull(error, "message")));
                }
            } catch (UncheckedIOException e) {
                // not JSON: no errors to report
            }
        }
        return new ErrorsModel(errors);
    }

    private static String textOrNull(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }
}
