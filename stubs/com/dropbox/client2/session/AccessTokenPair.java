package com.dropbox.client2.session;

/** Stand-in for the retired Dropbox SDK 1.x: the access token pair a sign-in hands out. */
public class AccessTokenPair {
    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
