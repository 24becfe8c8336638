/*
 * Maps a detected key version and a checksum byte to a feature generation.
 */
package com.ixvozo.toolkit.license2;

public class FeatureVersionResolver {

    static FeatureVersion resolveFeatureVersion(LicenseVersion avgVersion, byte checksum) {
        switch (avgVersion) {
            case LIC_AVG_70:
                return FeatureVersion.LIC_FV_0;
            case LIC_AVG_75:
                return FeatureVersion.LIC_FV_1;
            // Versions 8, 9 and 10 need a checksum of 0 or 1, and any other byte falls through to
            // LIC_FV_UNKNOWN. Versions 70 and 75 ignore the checksum. Example: version 9 with
            // checksum 1 gives LIC_FV_3, while checksum 2 gives LIC_FV_UNKNOWN.
            case LIC_AVG_8:
                switch (checksum) {
                    case 0: case 1: return FeatureVersion.LIC_FV_2;
                    default: break;
                }
                break;
            case LIC_AVG_9:
                switch (checksum) {
                    case 0: case 1: return FeatureVersion.LIC_FV_3;
                    default: break;
                }
                break;
            case LIC_AVG_10:
                switch (checksum) {
                    case 0: case 1: return FeatureVersion.LIC_FV_4;
                    default: break;
                }
                break;
            default:
                break;
        }

        return FeatureVersion.LIC_FV_UNKNOWN;
    }

}
