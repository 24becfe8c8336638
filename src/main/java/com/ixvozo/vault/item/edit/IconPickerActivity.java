/*
 * Hosts an IconPickerView full screen; the view sets this activity's result and finishes it when a
 * choice is made.
 */
package com.ixvozo.vault.item.edit;

import android.os.Bundle;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;

public class IconPickerActivity extends AVGWalletActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new IconPickerView(this));
		logEvent(R.string.GA_ACTION_S_ABOUTSCREEN);
	}
}
