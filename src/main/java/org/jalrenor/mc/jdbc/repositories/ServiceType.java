package org.jalrenor.mc.jdbc.repositories;

/**
 * The services of a JPD, stored by name. Same constants as org.jalrenor.primitives.ServiceType
 * (see ServiceTypeMapperImpl).
 */
public enum ServiceType {
    UNKNOWN,
    ACCESS,
    ARTIFACTORY,
    DISTRIBUTION,
    MISSION_CONTROL,
    XRAY,
    ROUTER,
    INSIGHT_SERVER,
    FRONT_END,
    PIPELINES,
    EVENT,
    METADATA,
    JFCONNECT,
    REPLICATOR,
    INTEGRATION,
    OBSERVABILITY,
    TRACKER
}
