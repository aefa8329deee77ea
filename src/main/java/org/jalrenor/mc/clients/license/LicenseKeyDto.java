/*
 * Carries one license key as an immutable element of a deploy request body.
 */
package org.jalrenor.mc.clients.license;

import lombok.Value;

@Value
public class LicenseKeyDto {
    String licenseKey;
}
