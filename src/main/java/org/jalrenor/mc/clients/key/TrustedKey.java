/*
 * Immutable value with a builder holding a key alias and its public key, written to JSON with
 * snake_case names such as public_key.
 */
package org.jalrenor.mc.clients.key;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TrustedKey {
    String alias;
    String publicKey;
}
