/*
 * Stand-in for the platform's primitives library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.primitives;

/**
 * The services of a JPD.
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
