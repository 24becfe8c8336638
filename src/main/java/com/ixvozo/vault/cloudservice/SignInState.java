/*
 * Stages of the cloud sign-in flow that SelectCloudActivity tracks.
 */
package com.ixvozo.vault.cloudservice;

enum SignInState {
    NOT_SIGNED_IN,
    CHOOSING_ACCOUNT,
    SIGNING_IN,
    SIGNED_IN
}
