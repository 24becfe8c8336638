/*
 * Names the cloud backend choices, including having none.
 */
package com.ixvozo.vault.cloudservice;

public enum CloudType {
    None,
    Dropbox,
    GoogleDrive
}
