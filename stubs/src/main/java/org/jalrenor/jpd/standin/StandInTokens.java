/*
 * Stand-in for a JPD (a platform deployment), not the real product: the JWT-shaped tokens
 * of the JPD stand-in, written from the shared contract.
 */
package org.jalrenor.jpd.standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HS256 tokens: base64url(header).base64url(payload).base64url(HMAC-SHA256), no padding. Tokens
 * are signed with a random secret of this stand-in; join tokens are checked with the join key.
 */
final class StandInTokens {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getUrlDecoder();
    private static final String HEADER = ENCODER.encodeToString(
            "{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));

    private final byte[] secret = new byte[32];
    private final String issuer;
    private final Supplier<Clock> clock;
    /**
     * The jti claims of revoked tokens.
     */
    private final Set<String> revoked = new HashSet<>();

    StandInTokens(String issuer, Supplier<Clock> clock) {
        new SecureRandom().nextBytes(secret);
        this.issuer = issuer;
        this.clock = clock;
    }

    /**
     * A verified token's claims, or the reason why it was refused.
     */
    record Verified(Map<String, Object> claims, String reason) {
        boolean ok() {
            return reason == null;
        }

        String subject() {
            return (String) claims.get("sub");
        }

        String scope() {
            Object scope = claims.get("scp");
            return scope == null ? "" : scope.toString();
        }
    }

    /**
     * @param audience         null leaves "aud" out
     * @param expiresInSeconds 0 leaves "exp" out: the token never expires
     * @param extraClaims      added after the standard claims, may be empty
     */
    String issue(String subject, String scope, String audience, long expiresInSeconds, Map<String, Object> extraClaims) {
        long now = clock.get().instant().getEpochSecond();
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", subject);
        claims.put("scp", scope);
        if (audience != null) {
            claims.put("aud", audience);
        }
        claims.put("iss", issuer);
        claims.put("iat", now);
        if (expiresInSeconds > 0) {
            claims.put("exp", now + expiresInSeconds);
        }
        claims.put("jti", UUID.randomUUID().toString());
        claims.putAll(extraClaims);
        return sign(claims, secret);
    }

    Verified verify(String token) {
        Map<String, Object> claims = decode(token);
        if (claims == null) {
            return new Verified(Map.of(), "Token is malformed");
        }
        if (!issuer.equals(claims.get("iss"))) {
            return new Verified(claims, "Token was not issued by this JPD");
        }
        if (!signatureMatches(token, secret)) {
            return new Verified(claims, "Token has a bad signature");
        }
        synchronized (revoked) {
            if (revoked.contains(String.valueOf(claims.get("jti")))) {
                return new Verified(claims, "Token was revoked");
            }
        }
        if (isExpired(claims)) {
            return new Verified(claims, "Token expired");
        }
        return new Verified(claims, null);
    }

    /**
     * True when the join token is signed with the bytes of the hex join key and has not expired.
     */
    boolean isValidJoinToken(String token, String joinKeyHex) {
        Map<String, Object> claims = decode(token);
        return claims != null
                && signatureMatches(token, hexToBytes(joinKeyHex))
                && claims.get("exp") instanceof Number
                && !isExpired(claims);
    }

    void revoke(String token) {
        Map<String, Object> claims = decode(token);
        if (claims != null && claims.get("jti") != null) {
            synchronized (revoked) {
                revoked.add(claims.get("jti").toString());
            }
        }
    }

    /**
     * The claims of a token, signature not checked (e.g. a pairing token of another JPD); null when
     * it is not JWT-shaped.
     */
    static Map<String, Object> decode(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            return JSON.readValue(DECODER.decode(parts[1]), new TypeReference<LinkedHashMap<String, Object>>() {
            });
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private boolean isExpired(Map<String, Object> claims) {
        Object exp = claims.get("exp");
        return exp instanceof Number && ((Number) exp).longValue() <= clock.get().instant().getEpochSecond();
    }

    private static String sign(Map<String, Object> claims, byte[] key) {
        try {
            String payload = ENCODER.encodeToString(JSON.writeValueAsBytes(claims));
            String signingInput = HEADER + "." + payload;
            return signingInput + "." + ENCODER.encodeToString(hmac(signingInput, key));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean signatureMatches(String token, byte[] key) {
        int lastDot = token.lastIndexOf('.');
        if (key.length == 0 || lastDot < 0) {
            return false;
        }
        try {
            byte[] expected = hmac(token.substring(0, lastDot), key);
            return MessageDigest.isEqual(expected, DECODER.decode(token.substring(lastDot + 1)));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] hmac(String signingInput, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(signingInput.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hexToBytes(String hex) {
        try {
            return HexFormat.of().parseHex(hex);
        } catch (IllegalArgumentException | NullPointerException e) {
            return new byte[0];
        }
    }
}
