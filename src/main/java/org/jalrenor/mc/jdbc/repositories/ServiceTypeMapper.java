/*
 * Declares the MapStruct conversion from the primitives ServiceType to the repository package's
 * ServiceType, with INSTANCE obtained once through Mappers.getMapper and used by the repository
 * facades.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface ServiceTypeMapper {

    ServiceTypeMapper INSTANCE = Mappers.getMapper(ServiceTypeMapper.class);

    ServiceType map(org.jalrenor.primitives.ServiceType serviceType);
}
