/*
 * Jackson builds it through the all-args constructor marked @JsonCreator, and snake_case naming
 * binds ntHost to "nt_host" while the other fields keep their names. The password is left out of
 * toString, so logging the object does not print it.
 */
package org.jalrenor.mc.clients.proxy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.ToString;
import lombok.Value;

/**
 * JSON of /api/system/configuration/platform/proxies/jfrt, snake_case: {"key", "host", "port",
 * "username", "password", "nt_host", "domain"}.
 */
@Value
@Builder
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ProxyDto {

    String key;
    String host;
    Integer port;
    String username;
    @ToString.Exclude
    String password;
    String ntHost;
    String domain;
}
