/*
 * Immutable request body naming the base URL to unpair; Jackson writes the field as the snake_case
 * key base_url.
 */
package org.jalrenor.mc.clients.servicetrust;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UnpairJpdRequest {
    String baseUrl;
}
