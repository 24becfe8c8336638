package com.ixvozo.vault.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.AVGWalletView;
import com.ixvozo.vault.R;

/**
 * The three timers, each picked from a short list: the inactivity auto-lock, the lock after time
 * in the background, and the age a break-in reaches before the break-in log shows it.
 */
public class SettingsTimersActivity extends AVGWalletActivity {
	/**
	 * The choices offered for all three timers, 15 seconds to 15 minutes.
	 */
	static final int[] SECONDS = { 15, 30, 60, 300, 900 };
	/**
	 * TITLES and NAMES are indexed by timer number: 0 auto-lock, 1 lock timeout, 2 break-in delay.
	 * rowText and the click handler use the same order.
	 */
	private static final int[] TITLES = { R.string.settings_auto_lock, R.string.settings_lock_timeout, R.string.settings_break_in_delay };
	private static final String[] NAMES = { "auto_lock", "lock_timeout", "break_in_delay" };
	private SettingsPrefs prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = ((AVGWalletApplication) getApplication()).getSettingsManager();
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		for (int timer = 0; timer < TITLES.length; timer++) {
			list.addView(timerRow(timer));
		}
		AVGWalletView view = new AVGWalletView(this);
		view.setContent(list);
		setContentView(view);
	}

	private String label(int seconds) {
		// Values under 60 are shown in seconds, the rest in whole minutes by integer division: 300
		// shows 5, and 90 would show 1.
		return seconds < 60 ? getString(R.string.settings_seconds, seconds) : getString(R.string.settings_minutes, seconds / 60);
	}

	private String rowText(int timer) {
		// The cast cannot lose data, since the lock timeout is only ever stored as an int.
		int seconds = timer == 0 ? prefs.getAutoLockSeconds() : timer == 1 ? (int) prefs.getLockTimeout() : prefs.getBreakInDelay();
		return getString(TITLES[timer]) + ": " + label(seconds);
	}

	private TextView timerRow(final int timer) {
		final TextView row = new TextView(this);
		row.setPadding(24, 24, 24, 24);
		row.setText(rowText(timer));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] labels = new String[SECONDS.length];
				for (int i = 0; i < SECONDS.length; i++) {
					labels[i] = label(SECONDS[i]);
				}
				new AlertDialog.Builder(SettingsTimersActivity.this).setTitle(TITLES[timer])
						.setItems(labels, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (timer == 0) {
									prefs.setAutoLockSeconds(SECONDS[which]);
								} else if (timer == 1) {
									prefs.setLockTimeout(SECONDS[which]);
								} else {
									prefs.setBreakInDelay(SECONDS[which]);
								}
								// The row is re-read from the preferences, so it shows what was
								// stored.
								row.setText(rowText(timer));
								// The event reads, for example, "lock_timeout=60".
								trackEvent(R.string.GA_ACTION_E_SETTINGSCHANGED, NAMES[timer] + "=" + SECONDS[which], -1);
							}
						}).show();
			}
		});
		return row;
	}
}
