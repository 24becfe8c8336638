package com.ixvozo.vault.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.AVGWalletView;
import com.ixvozo.vault.R;
import com.ixvozo.vault.WalletController;

/**
 * Settings: auto sync on or off, and the ways to the timers, the PIN, the account and the cloud
 * service.
 */
public class SettingsActivity extends AVGWalletActivity implements View.OnClickListener {
	private LinearLayout list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AVGWalletApplication app = (AVGWalletApplication) getApplication();
		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		CheckBox autoSync = new CheckBox(this);
		autoSync.setText(R.string.settings_auto_sync);
		// The checkbox state is set before the listener is attached, so restoring it neither saves
		// nor tracks a change.
		autoSync.setChecked(app.getSettingsManager().isAutoSync());
		autoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				app.getSettingsManager().setAutoSync(checked);
				// The event carries the new state as text, for example "auto_sync=false", with -1
				// as its value.
				trackEvent(R.string.GA_ACTION_E_SETTINGSCHANGED, "auto_sync=" + checked, -1);
			}
		});
		list.addView(autoSync);
		addRow(R.string.settings_timers);
		addRow(R.string.settings_change_pin);
		addRow(R.string.settings_my_account_title);
		addRow(R.string.settings_cloud_service);
		AVGWalletView view = new AVGWalletView(this);
		view.setContent(list);
		setContentView(view);
		// The tip appears on the first visit only, because the flag is cleared right after it is
		// shown.
		if (app.getWalletManager().isSettingsFirstTime()) {
			Toast.makeText(this, R.string.settings_first_time, Toast.LENGTH_LONG).show();
			app.getWalletManager().setSettingsFirstTime(false);
		}
	}

	/** A row whose id is its text's id, which onClick tells apart. */
	private void addRow(int text) {
		TextView row = new TextView(this);
		// String ids are unique, so each row's id tells it apart in onClick. A new row needs its
		// own case there, or it falls into default.
		row.setId(text);
		row.setText(text);
		row.setPadding(24, 24, 24, 24);
		row.setOnClickListener(this);
		list.addView(row);
	}

	@Override
	public void onClick(View row) {
		WalletController wallet = ((AVGWalletApplication) getApplication()).getWalletManager();
		switch (row.getId()) {
		case R.string.settings_timers:
			openSettingsTimers();
			break;
		case R.string.settings_change_pin:
			openChangePin();
			break;
		case R.string.settings_my_account_title:
			openServerAccount(wallet.getAvgLogin(), true);
			break;
		// Reached by the cloud service row and by any row without its own case.
		default:
			openSelectCloudDialog(wallet.getCloudServiceType().name(), true);
		}
	}
}
