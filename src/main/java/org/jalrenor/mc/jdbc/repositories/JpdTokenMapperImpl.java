/*
 * Converts a stored Token to an AuthorizationToken by copying only its value through the builder;
 * a null Token gives null instead of an empty token.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.mc.clients.rest.AuthorizationToken;

public class JpdTokenMapperImpl extends JpdTokenMapper {

    @Override
    public AuthorizationToken map(Token token) {
        if ( token == null ) {
            return null;
        }

        AuthorizationToken.AuthorizationTokenBuilder authorizationToken = AuthorizationToken.builder();

        authorizationToken.value( token.getValue() );

        return authorizationToken.build();
    }
}
