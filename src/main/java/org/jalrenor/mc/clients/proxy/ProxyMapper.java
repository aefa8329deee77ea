/*
 * MapStruct mapping from ProxyDto to Proxy; the ERROR policy fails generation if any Proxy
 * property is left unmapped.
 */
package org.jalrenor.mc.clients.proxy;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface ProxyMapper {

    ProxyMapper INSTANCE = Mappers.getMapper(ProxyMapper.class);

    Proxy map(ProxyDto proxy);
}
