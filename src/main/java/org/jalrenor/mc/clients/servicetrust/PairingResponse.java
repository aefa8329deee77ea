/*
 * Immutable JSON value holding one pairing's base URL; Jackson builds it through the all-args
 * constructor and reads the snake_case key base_url.
 */
package org.jalrenor.mc.clients.servicetrust;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PairingResponse {
    String baseUrl;
}
