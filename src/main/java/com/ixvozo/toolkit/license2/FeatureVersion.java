/*
 * Lists the feature generations, plus an unknown value for when none applies.
 */
package com.ixvozo.toolkit.license2;

enum FeatureVersion {
    LIC_FV_UNKNOWN,
    LIC_FV_0,
    LIC_FV_1,
    LIC_FV_2,
    LIC_FV_3,
    LIC_FV_4,
}
