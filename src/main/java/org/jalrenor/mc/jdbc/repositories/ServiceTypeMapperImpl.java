/*
 * Translates the primitives ServiceType into the repository package's ServiceType by matching
 * constant names one for one across seventeen cases. A null input returns null, and a constant
 * without a case throws IllegalArgumentException.
 */
package org.jalrenor.mc.jdbc.repositories;

public class ServiceTypeMapperImpl implements ServiceTypeMapper {

    @Override
    public ServiceType map(org.jalrenor.primitives.ServiceType serviceType) {
        if (serviceType == null) {
            return null;
        }

        ServiceType mappedServiceType;

        // Each case picks the constant of the same name; ACCESS, for example, becomes
        // ServiceType.ACCESS.
        switch (serviceType) {
            case UNKNOWN:
                mappedServiceType = ServiceType.UNKNOWN;
                break;
            case ACCESS:
                mappedServiceType = ServiceType.ACCESS;
                break;
            case ARTIFACTORY:
                mappedServiceType = ServiceType.ARTIFACTORY;
                break;
            case DISTRIBUTION:
                mappedServiceType = ServiceType.DISTRIBUTION;
                break;
            case MISSION_CONTROL:
                mappedServiceType = ServiceType.MISSION_CONTROL;
                break;
            case XRAY:
                mappedServiceType = ServiceType.XRAY;
                break;
            case ROUTER:
                mappedServiceType = ServiceType.ROUTER;
                break;
            case INSIGHT_SERVER:
                mappedServiceType = ServiceType.INSIGHT_SERVER;
                break;
            case FRONT_END:
                mappedServiceType = ServiceType.FRONT_END;
                break;
            case PIPELINES:
                mappedServiceType = ServiceType.PIPELINES;
                break;
            case EVENT:
                mappedServiceType = ServiceType.EVENT;
                break;
            case METADATA:
                mappedServiceType = ServiceType.METADATA;
                break;
            case JFCONNECT:
                mappedServiceType = ServiceType.JFCONNECT;
                break;
            case REPLICATOR:
                mappedServiceType = ServiceType.REPLICATOR;
                break;
            case INTEGRATION:
                mappedServiceType = ServiceType.INTEGRATION;
                break;
            case OBSERVABILITY:
                mappedServiceType = ServiceType.OBSERVABILITY;
                break;
            case TRACKER:
                mappedServiceType = ServiceType.TRACKER;
                break;
            default:
                // Reached by any primitives constant without a case above, and the message names
                // that constant; adding a constant to the primitives enum therefore needs a case
                // here and a same-named repository constant.
                throw new IllegalArgumentException("Unexpected enum constant: " + serviceType);
        }

        return mappedServiceType;
    }
}
