package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Value;

/**
 * A service of a JPD (a row of mc_jpd_service with the URL of its mc_jpd row).
 */
@Value
@Builder
public class Service {
    String jpdUrl;
    ServiceType serviceType;
    String serviceId;
    String version;
}
