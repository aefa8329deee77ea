/*
 * Package-private JSON request body holding one service id, written as service_id by the
 * snake_case strategy; the @JsonCreator constructor also lets Jackson read it back.
 */
package org.jalrenor.mc.clients.legacy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@AllArgsConstructor(onConstructor_ = @JsonCreator)
class AccessAdminTokenRequest {

    String serviceId;
}
