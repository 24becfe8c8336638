/*
 * Application subclass that runs the toolkit initializers on creation and then builds the
 * settings, wallet and tracking objects, which views fetch through getters. It also stores the
 * selected account's name in the default shared preferences and resolves names against the
 * device's AccountManager accounts. Clearing the selection moves the previous name to a second
 * key, so getLegacySelectedAccount can still find it. Selecting a new account deletes that second
 * key.
 */
package com.ixvozo.vault;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ixvozo.toolkit.TKService;
import com.ixvozo.toolkit.init.ToolkitInitializer;
import com.ixvozo.vault.crypto.AppInitializer;
import com.ixvozo.vault.settings.SettingsPrefs;
import com.ixvozo.vault.tracking.TrackingHelper;

public class AVGWalletApplication extends Application {
	private WalletController walletManager;
	private SettingsPrefs settingsManager;
	private TrackingHelper analyticsTracker;
	
	private SharedPreferences preferences;
	
	@Override
    public void onCreate() {
		super.onCreate();
		
		// Init TKService
		TKService.initialize(this);

		ToolkitInitializer.initialize(getApplicationContext());

		AppInitializer.initialize();
		
		settingsManager = new SettingsPrefs(this);
		walletManager = new WalletController(this);
		analyticsTracker = new TrackingHelper(this);
		
		// The account methods read this field, so they must not be called before onCreate has run.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	public WalletController getWalletManager() {
		return walletManager;
	}
	
	public SettingsPrefs getSettingsManager() {
		return settingsManager;
	}
	
	public TrackingHelper getAnalyticsTracker() {
		return analyticsTracker;
	}
	
	public Account getSelectedAccount() {
		// A missing key yields "", which findAccountByName treats as no selection and answers with
		// null.
		return findAccountByName(preferences.getString("selected_account_preference", ""));
	}
	
	public Account getLegacySelectedAccount() {
		return findAccountByName(preferences.getString("selected_account_preference_old", ""));
	}
	
	public void setSelectedAccount(Account account) {
		// The previous account is read before editing so its name can be kept as the legacy value
		// when the selection is cleared.
		Account prev = getSelectedAccount();
		if (account != null) {
			Editor ed = preferences.edit();
			ed.putString("selected_account_preference", account.name);
			ed.remove("selected_account_preference_old");
			// commit writes synchronously, so a getSelectedAccount call right after sees the new
			// value.
			ed.commit();
		} else {
			Editor ed = preferences.edit();
			ed.remove("selected_account_preference");
			// If nothing was selected, an existing legacy name is left untouched rather than
			// removed.
			if(prev != null) {
				ed.putString("selected_account_preference_old", prev.name);
			}
			ed.commit();
		}
	}

	public Account findAccountByName(String name) {
		// A null or empty name returns null without querying AccountManager.
		if(!TextUtils.isEmpty(name)) {
			AccountManager accountManager = AccountManager.get(this);
			Account[] accounts = accountManager.getAccounts();
			
    		if(accounts != null) {
    			// Linear scan over accounts of every type: the first account whose name matches
    			// exactly, case-sensitive, wins; no match returns null.
    			for(Account account : accounts) {
    				if(account.name.equals(name)) {
    					return account;
    				}
    			}
    		}
		}
		return null;
	}
}
