/*
 * Holds a set of license records built through Lombok builders, where each record is immutable
 * except for its node id.
 */
package org.jalrenor.mc.clients.license;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.Singular;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
class LicenseSetJson {
    @Singular
    private List<LicenseJson> licenses;

    @Data
    @Builder
    static class LicenseJson {
        private final String type;
        private final String validThrough;
        private final String licensedTo;
        private final String licenseHash;
        /**
         * This is the only field that can change after building; the other fields are final and
         * get no setters.
         */
        private @Setter String nodeId;
        private final String nodeUrl;
        private final boolean expired;
    }

}
