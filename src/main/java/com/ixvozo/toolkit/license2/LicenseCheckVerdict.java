/*
 * Outcomes recorded on a license record for each of its two checksum checks.
 */
package com.ixvozo.toolkit.license2;

public enum LicenseCheckVerdict {
    LACV_NOT_GIVEN ,
    LACV_VALID ,
    LACV_INVALID,
    LACV_GENERATED,
    ;
}
