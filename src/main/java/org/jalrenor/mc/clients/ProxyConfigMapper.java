/*
 * Maps the REST layer's Proxy settings to the HTTP client's ProxyConfig with MapStruct, which
 * builds the mapping code for it. With the ERROR policy, any other unmapped target property fails
 * the build.
 */
package org.jalrenor.mc.clients;

import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.mc.clients.rest.Proxy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface ProxyConfigMapper {

    /**
     * Single shared instance obtained from MapStruct's mapper lookup.
     */
    ProxyConfigMapper PROXY_CONFIG_MAPPER = Mappers.getMapper(ProxyConfigMapper.class);

    @Mappings({
            @Mapping(target = "redirectedToHosts", ignore = true),
            @Mapping(target = "ntHost", ignore = true),
            @Mapping(target = "domain", ignore = true),
    })
    ProxyConfig map(Proxy proxy);

}
