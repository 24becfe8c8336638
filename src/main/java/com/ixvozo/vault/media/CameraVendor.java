/*
 * Keys linking camera package names to SDK levels excluded in CameraIntents.
 */
package com.ixvozo.vault.media;

enum CameraVendor {
    GENERIC,
    GENERIC_2,
    SAMSUNG,
    SONY_ERICSSON,
    MOTOROLA,
    LG
}
