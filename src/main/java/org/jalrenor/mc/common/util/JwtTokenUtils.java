package org.jalrenor.mc.common.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.experimental.UtilityClass;

/**
 * Reads claims of JWT-shaped tokens (header.payload.signature, base64url). The signature is not
 * checked: the client only reads tokens it stored itself.
 */
@UtilityClass
public class JwtTokenUtils {

    /**
     * The scope of the generic token from the service-trust exchange with target "mission-control".
     */
    static final String MC_PAIRING_SCOPE = "service-trust:mission-control";

    /**
     * The "exp" claim in epoch seconds; empty for a null or malformed token and for one that never
     * expires (no "exp").
     */
    public static Optional<Long> getExpiration(@Nullable String token) {
        return payload(token)
                .map(claims -> claims.get("exp"))
                .filter(JsonNode::isIntegralNumber)
                .map(JsonNode::asLong);
    }

    /**
     * True when the space-separated "scp" claim holds the MC pairing scope exactly (so
     * "service-trust:mission-control-pdn" alone does not count).
     */
    public static boolean hasMcPairingScope(@Nullable String token) {
        return payload(token)
                .map(claims -> claims.get("scp"))
                .filter(JsonNode::isTextual)
                .map(scopes -> Arrays.asList(scopes.asText().trim().split("\\s+")).contains(MC_PAIRING_SCOPE))
                .orElse(false);
    }

    private static Optional<JsonNode> payload(@Nullable String token) {
        if (token == null) {
            return Optional.empty();
        }
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            return Optional.empty();
        }
        try {
            JsonNode claims = ObjectMappers.objectMapper().readTree(Base64.getUrlDecoder().decode(parts[1]));
            return Optional.ofNullable(claims).filter(JsonNode::isObject);
        } catch (IllegalArgumentException | IOException e) {
            return Optional.empty();
        }
    }
}
