/*
 * Immutable result of a pairing-token call, which Jackson builds through the all-args constructor
 * from a JSON body whose field is named pairing_token in snake case.
 */
package org.jalrenor.mc.clients.token;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PairingTokenResponse {
  String pairingToken;
}
