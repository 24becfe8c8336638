package com.ixvozo.vault.cloudservice;

/**
 * Receives transfer progress as the amount done and the total.
 */
public interface ProgressListener2 {
    void onProgress(long done, long total);
}
