/*
 * Declares the MapStruct conversion from a stored Token to the client-side AuthorizationToken;
 * ReportingPolicy.ERROR makes an unmapped target property a build error.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
public abstract class JpdTokenMapper {

    public abstract AuthorizationToken map(Token token);
}
