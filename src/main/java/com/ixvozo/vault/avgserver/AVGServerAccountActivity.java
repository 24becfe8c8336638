/*
 * Shows the signed-in server account and lets the user sign out or view the vault key. onCreate
 * sets up three controls: a back row, a sign-out button that asks for confirmation first, and a
 * key button. It then fills in the login name from the application's wallet manager and reads the
 * back and hint extras from the launching intent. Those extras are kept in fields so that
 * startLogin, called at the end of signOut, can reopen the server login with them.
 */
package com.ixvozo.vault.avgserver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;

import java.security.KeyStoreException;

public class AVGServerAccountActivity extends AVGWalletActivity {
	/**
	 * Read from the ALLOW_BACK extra and passed on to the server login screen.
	 */
	private boolean allowBack;
	/**
	 * Read from the HINT_EMAIL extra, or null when that extra is absent, and passed as the hint to
	 * the server login.
	 */
	private String hintEmail;
	private View navBack;
	private TextView loginView;
	private View signInOutButton;
	private View encryptionKeyButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutInflater().inflate(R.layout.avg_wallet_current_account, null));
		navBack = findViewById(R.id.nav_back);
		navBack.setVisibility(View.VISIBLE);
		((TextView)navBack.findViewById(R.id.value)).setTextColor(getResources().getColor(R.color.nav_col_enabled));
		((TextView)navBack.findViewById(R.id.value)).setText(R.string.settings_my_account_title);
		((ImageView)navBack.findViewById(R.id.image)).setImageResource(R.drawable.navigation_previous_item);
		navBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AVGServerAccountActivity.this.onNavBack(view);
			}
		});

		
		loginView = (TextView) findViewById(R.id.avg_wallet_my_account_login);
		signInOutButton = findViewById(R.id.avg_wallet_my_account_signInOut_btn);
		// ask for confirmation before signing out
		signInOutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	            new AlertDialog.Builder(AVGServerAccountActivity.this)
	            .setTitle(R.string.avg_wallet_my_account_dialog_title_txt)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setMessage(R.string.avg_wallet_my_account_dialog_msg_txt)
	            .setPositiveButton(R.string.common_yes_txt, new DialogInterface.OnClickListener() {

	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    signOut();
	                }

	            }).setNegativeButton(R.string.common_no_txt, null).create().show();
			}
		});
		
		encryptionKeyButton = findViewById(R.id.avg_wallet_my_account_encyption_key_btn);
		encryptionKeyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEncryptionKey();
			}
		});

		try {
			// If fetching the login name fails, the error is logged and the field is left blank,
			// and the activity carries on.
			loginView.setText(((AVGWalletApplication)getApplication()).getWalletManager().getAvgLogin());
		} catch (Exception e) {
			Log.e("MyAccountview", "problems getting avg my account username", e);
			loginView.setText(null); // clear 
		}
		if (getIntent() != null) {
			// The field's current value, false by default, is the fallback, so a missing extra
			// leaves back navigation off.
			allowBack = getIntent().getBooleanExtra("ALLOW_BACK", allowBack);
			hintEmail = getIntent().getStringExtra("HINT_EMAIL");
		}
	}


	@Override
	public void finishActivity() {
		finish();
	}


	@Override
	public void startLogin() {
		openServerLogin(hintEmail, null, allowBack);
	}

	/**
	 * Finishes the activity first, then applies the base class's back transition.
	 */
	protected void onNavBack(View view) {
		finishActivity();
		applyBackTransition();
	}

	final void signOut() {
		// The sync progress indicator is hidden by broadcast before the sync is stopped, so
		// progress stops showing for a session that is ending.
		Intent intent = new Intent("SYNC_PROGRESS");
		intent.putExtra("VISIBLE", false);
		sendBroadcast(intent);
		// The sync is stopped only if it is running, and this happens before avgSignOut and
		// resetSession clear the account state.
		if (((AVGWalletApplication)getApplication()).getWalletManager().isSyncRunning()) {
			((AVGWalletApplication)getApplication()).getWalletManager().stopSync();
		}
		((AVGWalletApplication)getApplication()).getWalletManager().avgSignOut();
		((AVGWalletApplication)getApplication()).getAnalyticsTracker().trackEvent(R.string.GA_ACTION_E_AVGSIGNOUTOK, null, null);
		((AVGWalletApplication)getApplication()).getWalletManager().resetSession();
        // The login screen is opened before this activity finishes, and the signed-out broadcast
        // goes out only after both.
        startLogin();
        finishActivity();
        broadcastAccountSignedOut();
	   }

	/**
	 * Shows the vault's master key as the account keeps it (Base64); a key marked removed is
	 * recovered instead.
	 */
	final void showEncryptionKey() {
		byte[] key = null;
		try {
			// A KeyStoreException is logged and leaves key null, so it takes the same recovery
			// path as a missing key.
			key = ((AVGWalletApplication) getApplication()).getWalletManager().getAesKey();
		} catch (KeyStoreException e) {
			Log.e("MyAccountview", "vault key store not open", e);
		}
		if (key == null) {
			openKeyRecover();
			return;
		}
		// The dialog title reuses the key button's label, so that view must be a TextView. NO_WRAP
		// keeps the Base64 text on one line; for example, a 32-byte key becomes 44 characters.
		new AlertDialog.Builder(this).setTitle(((TextView) encryptionKeyButton).getText())
				.setMessage(Base64.encodeToString(key, Base64.NO_WRAP)).setPositiveButton(R.string.common_ok_txt, null).create().show();
	}
	
}
