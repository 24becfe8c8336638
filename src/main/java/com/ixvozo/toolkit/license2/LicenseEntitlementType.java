/*
 * Kinds of license entitlement, each with a private numeric code counting up from zero.
 */
package com.ixvozo.toolkit.license2;

public enum LicenseEntitlementType {
    LIC_ET_UNDEFINED(0),
    LIC_ET_HARD(1),
    LIC_ET_SOFT(2),
    LIC_ET_VIP(3),
    ;

    private final int code;
    LicenseEntitlementType(int code) {
        this.code = code;
    }
}
