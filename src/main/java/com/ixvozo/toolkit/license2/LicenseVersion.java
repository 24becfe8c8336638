package com.ixvozo.toolkit.license2;

/**
 * Only LIC_AVG_10 selects BitReader's other alphabet; every other value shares one.
 */
public enum LicenseVersion {
    LIC_AVG_UNKNOWN,
    LIC_AVG_70,
    LIC_AVG_75,
    LIC_AVG_8,
    LIC_AVG_9,
    LIC_AVG_10,
}
