package com.ixvozo.vault.cloudservice;

/**
 * Receives transfer progress as two long values.
 */
public interface ProgressListener2 {
    void onProgress(long j, long j2);
}
