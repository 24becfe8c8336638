/*
 * Reports whether a cloud sign-in attempt succeeded.
 */
package com.ixvozo.vault.cloudservice;

public interface SignInCallback {
    void onResult(boolean success);
}
