/*
 * Immutable request body carrying a pairing token; Jackson writes the field as the snake_case key
 * pairing_token.
 */
package org.jalrenor.mc.clients.servicetrust;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PairingTokenRequest {
    String pairingToken;
}
