/*
 * Exercises the token client of a paired remote: creating tokens, exchanging a pairing token and
 * requesting pairing tokens, each checked by decoding the returned token's claims. subScopeAud
 * folds subject, scope and audience into one string, so each assertion compares a single value.
 */
package org.jalrenor.mc.clients;

import static org.jalrenor.mc.clients.JpdTestEnvironment.claims;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Optional;

import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.jalrenor.mc.clients.rest.AuthorizationTokenProvider;
import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.token.ExchangeTokenRequest;
import org.jalrenor.mc.clients.token.TokenClient;
import org.jalrenor.mc.common.util.JwtTokenUtils;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceType;
import org.junit.jupiter.api.Test;

class TokenClientTest {

    @Test
    void createsExchangesAndPairsTokens() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            TokenClient tokens = env.pairedRemote().token();
            // The scopes are joined with a space in the scp claim, the subject defaults to
            // jfmc@tests, and the expiry lies exactly 600 seconds after the issued-at time.
            String own = tokens.createToken(List.of("a:read", "b:write"), "jfrt@aud", 600);
            assertEquals("jfmc@tests/a:read b:write/jfrt@aud", subScopeAud(own));
            assertEquals(600, JwtTokenUtils.getExpiration(own).orElseThrow() - claims(own).get("iat").asLong());
            // With an explicit subject the token carries that subject, and an expiry of 0 leaves
            // the token with no expiration claim.
            String other = tokens.createToken(List.of("a:read"), "jfrt@aud", 0, ServiceId.of("jfxr@subject"));
            assertEquals("jfxr@subject/a:read/jfrt@aud", subScopeAud(other));
            assertEquals(Optional.empty(), JwtTokenUtils.getExpiration(other));

            String pairing = env.jpd.createPairingToken("mission-control");
            // The provider hands out the same pairing token on every call, and each exchange below
            // sends it. The exchanged tokens have no audience, which subScopeAud renders as null.
            AuthorizationTokenProvider byPairing = () -> Optional.of(AuthorizationToken.of(pairing));
            String mc = tokens.exchangeMcAccessToken(byPairing);
            assertEquals("jfmc@tests/service-trust:mission-control/null", subScopeAud(mc));
            assertTrue(JwtTokenUtils.hasMcPairingScope(mc));
            // The PDN exchange differs only in the -pdn suffix of the scope, and that suffix makes
            // hasMcPairingScope false.
            String pdn = tokens.exchangeMcAccessTokenForPdn(byPairing);
            assertEquals("jfmc@tests/service-trust:mission-control-pdn/null", subScopeAud(pdn));
            assertFalse(JwtTokenUtils.hasMcPairingScope(pdn));
            String exchanged = tokens.exchangeToken(ServiceType.ARTIFACTORY,
                    ExchangeTokenRequest.builder().subject("jfxr@x").target("mission-control").build(), byPairing).getAccessToken();
            assertEquals("jfxr@x/service-trust:mission-control/null", subScopeAud(exchanged));
            assertTrue(env.jpd.getRequests().stream().anyMatch(r -> r.path().equals("/artifactory/api/v1/service_trust/exchange")));
            // an admin token is no pairing token: the exchange is refused and the failure unwrapped
            String admin = env.jpd.issueToken("jfmc@tests", "applied-permissions/admin", 0);
            assertThrows(ForbiddenException.class, () -> tokens.exchangeMcAccessToken(() -> Optional.of(AuthorizationToken.of(admin))));

            // A pairing token carries the usage name in its scope as pairing:<name> and the
            // environment's base URL in base_url. The request goes to the requested service's own
            // path, here under /jfconnect.
            JsonNode paired = claims(tokens.createPairingToken(ServiceType.JFCONNECT, "use-1").getPairingToken());
            assertEquals("pairing:use-1", paired.get("scp").asText());
            assertEquals(env.jpd.getBaseUrl(), paired.get("base_url").asText());
            String async = tokens.createPairingTokenAsync(ServiceType.ACCESS, "use-2").get().getPairingToken();
            assertEquals("pairing:use-2", claims(async).get("scp").asText());
            assertTrue(env.jpd.getRequests().stream().anyMatch(r -> r.path().equals("/jfconnect/api/v1/service_trust/pairing/use-1")));
        }
    }

    private static String subScopeAud(String token) throws Exception {
        JsonNode claims = claims(token);
        // sub and scp are read with get, so they must exist. aud is read with path, so a missing
        // claim gives a missing node whose asText(null) is null, concatenated as the text null.
        return claims.get("sub").asText() + "/" + claims.get("scp").asText() + "/" + claims.path("aud").asText(null);
    }
}
