package com.ixvozo.vault.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixvozo.vault.AVGWalletApplication;

/**
 * The user's settings, kept in the default shared preferences; timers are in seconds.
 */
public class SettingsPrefs {
	/**
	 * Every setter writes with commit, which blocks until stored. Its success result is ignored.
	 */
	private final SharedPreferences prefs;

	public SettingsPrefs(AVGWalletApplication app) {
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Inactivity before the open vault locks itself. */
	public int getAutoLockSeconds() {
		// Defaults to 300 seconds, which is 5 minutes.
		return prefs.getInt("auto_lock_seconds", 300);
	}

	public void setAutoLockSeconds(int seconds) {
		prefs.edit().putInt("auto_lock_seconds", seconds).commit();
	}

	/** Time in the background before the PIN is asked again. */
	public long getLockTimeout() {
		// Stored as an int and widened to long. Defaults to 60 seconds.
		return prefs.getInt("lock_timeout", 60);
	}

	public void setLockTimeout(int seconds) {
		prefs.edit().putInt("lock_timeout", seconds).commit();
	}

	/** Age a break-in record must reach before the break-in log shows it. */
	public int getBreakInDelay() {
		return prefs.getInt("break_in_delay", 60);
	}

	public void setBreakInDelay(int seconds) {
		prefs.edit().putInt("break_in_delay", seconds).commit();
	}

	public boolean isAutoSync() {
		return prefs.getBoolean("auto_sync", true);
	}

	public void setAutoSync(boolean autoSync) {
		prefs.edit().putBoolean("auto_sync", autoSync).commit();
	}
}
