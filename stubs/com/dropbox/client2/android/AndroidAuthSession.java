package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

/**
 * Stand-in for the retired Dropbox SDK 1.x session. Dropbox sign-in is a sign-in service that
 * can't be had here: startAuthentication plainly succeeds, hands out a new token pair and shows
 * AuthActivity, which returns at once.
 */
public class AndroidAuthSession implements Session {
    private AccessTokenPair tokens;
    private boolean authenticated;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair tokens) {
        this.tokens = tokens;
    }

    public void startAuthentication(Context context) {
        tokens = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        authenticated = true;
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    public boolean authenticationSuccessful() {
        return authenticated;
    }

    /**
     * Returns the token key; the SDK returns the user's id.
     */
    public String finishAuthentication() {
        authenticated = false;
        return tokens.key;
    }

    public AccessTokenPair getAccessTokenPair() {
        return tokens;
    }

    public void unlink() {
        tokens = null;
        authenticated = false;
    }
}
