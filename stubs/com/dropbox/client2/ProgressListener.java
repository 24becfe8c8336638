package com.dropbox.client2;

/** Stand-in for the retired Dropbox SDK 1.x: receives bytes done and total of a transfer. */
public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);
}
