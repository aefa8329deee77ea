package org.jalrenor.mc.clients.federation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Value object that represents the format in which the Access requires passing the configuration at PATCH /api/v1/config.
 */
@Value
@AllArgsConstructor(onConstructor_ = @JsonCreator)
public class AccessFederationConfigDto {

    String config;

    /**
     * Writes the config as YAML text, the form Access expects inside the config field.
     */
    public AccessFederationConfigDto(FederationConfigDto accessFederation) throws JsonProcessingException {
        config = YamlUtils.asString(accessFederation);
    }

    /**
     * Parses the YAML text back. It throws IOException if the text does not bind to
     * FederationConfigDto.
     */
    public FederationConfigDto toAccessFederation() throws IOException {
        return YamlUtils.readValue(config, FederationConfigDto.class);
    }
}
