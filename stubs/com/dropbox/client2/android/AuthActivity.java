package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the retired Dropbox SDK's sign-in screen: it returns at once, as after a successful sign-in. */
public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
