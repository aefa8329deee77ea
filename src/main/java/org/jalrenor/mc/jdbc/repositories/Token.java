package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

/**
 * A row of mc_jpd_token: the token of one service of a JPD.
 */
@Value
@Builder
public class Token {
    String jpdBaseUrl;
    ServiceType serviceType;
    @ToString.Exclude
    String value;
}
