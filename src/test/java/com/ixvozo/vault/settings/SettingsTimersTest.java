package com.ixvozo.vault.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTimersTest {
	private final AVGWalletApplication app = (AVGWalletApplication) RuntimeEnvironment.getApplication();

	@Test
	public void lockTimeoutChosenOnTheTimersScreenIsWhatTheLockCodeReadsAfterARestart() throws Exception {
		SettingsTimersActivity timers = Robolectric.buildActivity(SettingsTimersActivity.class).setup().get();
		ViewGroup list = (ViewGroup) ((ViewGroup) timers.findViewById(R.id.content_view)).getChildAt(0);
		// Child 1 of the list is the lock timeout row, as the assertion below checks.
		list.getChildAt(1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the dialog is the 30-second choice.
		shadowOf(dialog).clickOnItem(1);
		assertEquals(app.getString(R.string.settings_lock_timeout) + ": 30 s", ((TextView) list.getChildAt(1)).getText().toString());

		// a restart builds the settings anew from what was kept
		Field settings = AVGWalletApplication.class.getDeclaredField("settingsManager");
		settings.setAccessible(true);
		// A fresh SettingsPrefs holds only what was stored, so the checks below test what was
		// kept.
		settings.set(app, new SettingsPrefs(app));
		app.getWalletManager().createKeyStore("1234");
		// 29 s and 31 s ago fall on either side of the 30 s timeout.
		assertFalse(app.getWalletManager().isKeyStoreExpired(app, System.currentTimeMillis() - 29000));
		assertTrue(app.getWalletManager().isKeyStoreExpired(app, System.currentTimeMillis() - 31000));
	}
}
