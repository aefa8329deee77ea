/*
 * Declares the MapStruct conversion from the stored Proxy to the REST client's Proxy; INSTANCE is
 * obtained once through Mappers.getMapper.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface ProxyMapper {

    ProxyMapper INSTANCE = Mappers.getMapper(ProxyMapper.class);

    org.jalrenor.mc.clients.rest.Proxy map(Proxy proxy);
}
