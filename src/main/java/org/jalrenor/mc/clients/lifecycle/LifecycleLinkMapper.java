/*
 * Declares the mapping from the retention-link response DTO to LifecycleLinkResult.
 */
package org.jalrenor.mc.clients.lifecycle;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper
public interface LifecycleLinkMapper {

    @Mappings({
        // A null storageType becomes WARM, and the top-level serviceId is left unmapped.
        @Mapping(source = "storageType", target = "storageType", defaultValue = "WARM"),
        @Mapping(source = "coldLink.serviceId", target = "serviceId")
    })
    LifecycleLinkResult map(LifecycleLinkResponseDto dto);
}
