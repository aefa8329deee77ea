package org.jalrenor.mc.jdbc.repositories;

/**
 * Maps each constant to the identically named constant of the repository enum. Null stays null.
 */
public class ServiceTypeMapperImpl implements ServiceTypeMapper {

    @Override
    public ServiceType map(org.jalrenor.primitives.ServiceType serviceType) {
        if (serviceType == null) {
            return null;
        }

        ServiceType serviceType1;

        // A constant added to the source enum without a case here falls to default and throws
        // IllegalArgumentException, so both enums must gain new constants together.
        switch (serviceType) {
            case UNKNOWN:
                serviceType1 = ServiceType.UNKNOWN;
                break;
            case ACCESS:
                serviceType1 = ServiceType.ACCESS;
                break;
            case ARTIFACTORY:
                serviceType1 = ServiceType.ARTIFACTORY;
                break;
            case DISTRIBUTION:
                serviceType1 = ServiceType.DISTRIBUTION;
                break;
            case MISSION_CONTROL:
                serviceType1 = ServiceType.MISSION_CONTROL;
                break;
            case XRAY:
                serviceType1 = ServiceType.XRAY;
                break;
            case ROUTER:
                serviceType1 = ServiceType.ROUTER;
                break;
            case INSIGHT_SERVER:
                serviceType1 = ServiceType.INSIGHT_SERVER;
                break;
            case FRONT_END:
                serviceType1 = ServiceType.FRONT_END;
                break;
            case PIPELINES:
                serviceType1 = ServiceType.PIPELINES;
                break;
            case EVENT:
                serviceType1 = ServiceType.EVENT;
                break;
            case METADATA:
                serviceType1 = ServiceType.METADATA;
                break;
            case JFCONNECT:
                serviceType1 = ServiceType.JFCONNECT;
                break;
            case REPLICATOR:
                serviceType1 = ServiceType.REPLICATOR;
                break;
            case INTEGRATION:
                serviceType1 = ServiceType.INTEGRATION;
                break;
            case OBSERVABILITY:
                serviceType1 = ServiceType.OBSERVABILITY;
                break;
            case TRACKER:
                serviceType1 = ServiceType.TRACKER;
                break;
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + serviceType);
        }

        return serviceType1;
    }
}
