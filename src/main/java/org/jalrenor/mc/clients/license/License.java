package org.jalrenor.mc.clients.license;

import java.time.LocalDate;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

// JSON values are provided strange format, so this License bean is composed of parsed values instead of simple deserialization
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder(toBuilder = true)
@EqualsAndHashCode
@ToString
public class License {
    private LocalDate validThrough;
    /**
     * Package-private setters let LicenseClient fill in type and hash after reading them from
     * /api/system/version.
     */
    @Setter(AccessLevel.PACKAGE)
    private String type;
    private String licensedTo;
    @Setter(AccessLevel.PACKAGE)
    private String licenseHash;
    private String nodeId;
}
