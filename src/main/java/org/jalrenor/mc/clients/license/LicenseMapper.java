/*
 * Converts parsed license JSON into License objects using MapStruct. Each element goes through the
 * hand-written single-license map, and the list method is generated. Empty strings become null,
 * the valid-through date is parsed, and the hash is split into a bare hash and a type.
 * LicenseClient also calls the last two steps directly on the version response. The ERROR policy
 * makes generation fail if a generated mapping leaves a License property unmapped.
 */
package org.jalrenor.mc.clients.license;

import java.time.LocalDate;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.common.util.DateUtils;
import org.jalrenor.mc.common.util.StringUtils;
import org.jalrenor.mc.license.util.LicenseUtils;
import org.mapstruct.InjectionStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Slf4j
@Mapper(
        unmappedTargetPolicy = ReportingPolicy.ERROR,
        injectionStrategy = InjectionStrategy.FIELD
)
abstract class LicenseMapper {
    /**
     * MapStruct resolves this to the generated LicenseMapperImpl.
     */
    public static final LicenseMapper INSTANCE = Mappers.getMapper(LicenseMapper.class);
    private static final String NOT_IN_USE = "Not in use";

    public abstract List<License> map(List<LicenseSetJson.LicenseJson> licenseJsons);

    public License map(LicenseSetJson.LicenseJson licenseJson) {
        if (licenseJson == null) {
            return null;
        }

        License.LicenseBuilder license = License.builder();

        // An empty hash becomes null first, so licenseHash also returns null.
        license.licenseHash(licenseHash(string(licenseJson.getLicenseHash())));
        license.validThrough(validThrough(string(licenseJson.getValidThrough())));
        // The raw hash is passed here because licenseType needs the suffix and turns an empty or
        // null value into N/A itself.
        license.type(licenseType(licenseJson.getLicenseHash()));
        license.licensedTo(string(licenseJson.getLicensedTo()));
        // A node ID of Not in use leaves nodeId null.
        if (!NOT_IN_USE.equals(licenseJson.getNodeId())) {
            license.nodeId(string(licenseJson.getNodeId()));
        }

        return license.build();
    }

    public String licenseHash(String licenseHashWithLicenseTypeSuffix) {
        if (StringUtils.isEmpty(licenseHashWithLicenseTypeSuffix)) {
            return null;
        } else if (LicenseUtils.isLicenseOssOrJcrOrCE(licenseHashWithLicenseTypeSuffix)) {
            return licenseHashWithLicenseTypeSuffix;
        }
        // Drops the one-character type suffix: a 33-character value yields its first 32
        // characters. Hashes of the OSS, JCR or CE kind are kept whole.
        return licenseHashWithLicenseTypeSuffix.substring(0, licenseHashWithLicenseTypeSuffix.length() - 1);
    }

    private String string(String string) {
        if (StringUtils.isEmpty(string)) {
            return null;
        }
        return string;
    }

    private LocalDate validThrough(String validThrough) {
        if (StringUtils.isEmpty(validThrough)) {
            return null;
        }
        // A string that does not match DateUtils.LOCAL_DATE_FORMATTER throws
        // DateTimeParseException, which is not caught here.
        return LocalDate.parse(validThrough, DateUtils.LOCAL_DATE_FORMATTER);
    }

    public String licenseType(String licenseHashWithLicenseTypeSuffix) {
        try {
            if (StringUtils.isEmpty(licenseHashWithLicenseTypeSuffix)) {
                return "N/A";
            }
            return LicenseUtils.parseFromHash(licenseHashWithLicenseTypeSuffix);
        } catch (IllegalArgumentException e) {
            log.warn("Cannot get license type from hash", e);
            return "N/A";
        }
    }
}
