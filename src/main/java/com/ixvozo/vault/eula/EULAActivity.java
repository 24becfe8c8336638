/*
 * Shows the license text with clickable links and, when the activate view is tapped, records
 * acceptance and hands off to the rest of the app. Analytics go through the application's tracker:
 * a screen view on creation, and events for the hardware back key and for activation.
 */
package com.ixvozo.vault.eula;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ixvozo.toolkit.TKService;
import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;

public class EULAActivity extends AVGWalletActivity {

    private TextView activateText;
    private View activateButton;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the back key is tracked; every key still reaches the superclass below.
                trackEvent(R.string.GA_ACTION_E_EULA_HWBACK, null, -1L);
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ((AVGWalletApplication)getApplication()).getAnalyticsTracker().trackView(R.string.GA_ACTION_C_Eula_Screen);

        setContentView(getLayoutInflater().inflate(R.layout.eula, null));

        // The two URLs fill the format slots of the eula string in order, before the result is
        // parsed as HTML.
        String text = String.format(getString(R.string.eula), "http://www.vendor.example/static/terms-mobile", "http://www.vendor.example/privacy");

        activateText = (TextView) findViewById(R.id.activate_text);
        activateText.setText(Html.fromHtml(text));
        // Without LinkMovementMethod the links from Html.fromHtml would show but not respond to
        // taps.
        activateText.setMovementMethod(LinkMovementMethod.getInstance());

        activateButton = findViewById(R.id.activate);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	((AVGWalletApplication)getApplication()).getAnalyticsTracker().trackEvent(R.string.GA_ACTION_E_EULA_ACTIVATE, null, -1L);
                ((AVGWalletApplication) getApplication()).getWalletManager().acceptEula();
                // Acceptance is stored and this command sent before the screen finishes and the
                // app continues.
                TKService.sendCommand(EULAActivity.this, 1000, 1002, null);
                dismissEula();
                continueToApp();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void dismissEula() {
    	finish();
    }
}
