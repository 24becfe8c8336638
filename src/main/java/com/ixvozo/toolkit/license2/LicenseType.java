package com.ixvozo.toolkit.license2;

/**
 * LIC_LT_INVALID comes first, so its ordinal is 0.
 */
public enum LicenseType {
    LIC_LT_INVALID,
    LIC_LT_TRIAL,
    LIC_LT_SALES,
    LIC_LT_FULL,
    LIC_LT_FREE,
}
