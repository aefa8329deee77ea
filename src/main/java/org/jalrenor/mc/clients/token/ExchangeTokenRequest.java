package org.jalrenor.mc.clients.token;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * Body of the service-trust token exchange, sent as snake_case JSON {"subject", "target"}: the
 * subject is this service's id, the target the use case, e.g. "mission-control".
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ExchangeTokenRequest {
  String subject;
  String target;
}
