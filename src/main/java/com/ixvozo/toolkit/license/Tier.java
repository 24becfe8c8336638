/*
 * Two license tiers; LicenseInfo.isFree is true only for FREE.
 */
package com.ixvozo.toolkit.license;

public enum Tier {
    FREE, PRO
}
