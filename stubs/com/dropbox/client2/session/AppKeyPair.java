package com.dropbox.client2.session;

/** Stand-in for the retired Dropbox SDK 1.x: the app's key and secret (the stand-in needs neither). */
public class AppKeyPair {
    /**
     * Key and secret are dropped; the SDK's pair keeps them.
     */
    public AppKeyPair(String key, String secret) {
    }
}
