package com.ixvozo.vault.avgserver;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;
import com.ixvozo.vault.WalletController;

/**
 * Account sign-in screen, on the register screen's layout: signs in, fetches the escrowed master
 * key and opens the board. Extras: "ALLOW_BACK", "login" (e-mail hint) and "failure" (id of a
 * message to show).
 */
public class AVGServerLoginActivity extends AVGWalletActivity {
	EditText emailField;
	EditText passwordField;
	boolean allowBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avg_wallet_my_account_layout);
		allowBack = getIntent().getBooleanExtra("ALLOW_BACK", false);
		View navBack = findViewById(R.id.nav_back);
		if (allowBack) {
			navBack.setVisibility(View.VISIBLE);
			// The back arrow is shown and wired only with ALLOW_BACK.
			navBack.setOnClickListener(v -> finish());
		}

		emailField = (EditText) findViewById(R.id.avg_wallet_my_account_login);
		emailField.setText(getIntent().getStringExtra("login"));
		// When switchShow is checked the transformation is removed, so the password shows as plain
		// text.
		passwordField = (EditText) findViewById(R.id.avg_wallet_my_account_encyption_key_btn);
		((CompoundButton) findViewById(R.id.switchShow)).setOnCheckedChangeListener((b, checked) ->
				passwordField.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance()));

		View navTick = findViewById(R.id.nav_tick);
		TextView tickText = (TextView) navTick.findViewById(R.id.value);
		tickText.setText(R.string.avg_sign_in);
		tickText.setTextColor(getResources().getColor(R.color.nav_col_enabled));
		((ImageView) navTick.findViewById(R.id.image)).setImageResource(R.drawable.navigation_accept);
		navTick.setOnClickListener(v -> signIn(emailField.getText().toString(), passwordField.getText().toString()));

		TextView registerLink = (TextView) findViewById(R.id.avg_server_register_login);
		registerLink.setText(R.string.avg_register);
		registerLink.setOnClickListener(v -> {
			// This screen closes first and the register screen replaces it. The typed e-mail and
			// ALLOW_BACK carry over.
			finish();
			openServerRegister(emailField.getText().toString(), allowBack);
		});

		// Read as a Serializable because the extra is an Integer. When it is absent no dialog is
		// shown.
		Integer failure = (Integer) getIntent().getSerializableExtra("failure");
		if (failure != null) {
			showMessage(failure);
		}
	}

	@Override
	public void onBackPressed() {
		// without a back arrow this screen is the root, so Back leaves the app
		if (!allowBack) {
			((AVGWalletApplication) getApplication()).getWalletManager().closeKeyStore();
			finishAllActivities();
		}
		// This runs in both cases. With ALLOW_BACK it only closes this screen and returns to the
		// previous one.
		finish();
	}

	void showMessage(int message) {
		new AlertDialog.Builder(this).setTitle(R.string.avg_sign_in).setMessage(message).setNeutralButton(R.string.common_ok_txt, null).create().show();
	}

	void signIn(final String email, final String password) {
		final AVGWalletApplication app = (AVGWalletApplication) getApplication();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... p) {
				WalletController wm = app.getWalletManager();
				try {
					// Sign-in and key import both run off the UI thread. An exception from either,
					// network errors included, fails the whole sign-in.
					wm.importAesKey(AVGServerLoginActivity.this, wm.avgSignIn(AVGServerLoginActivity.this, email, password));
				} catch (Exception e) {
					app.getAnalyticsTracker().trackEvent(R.string.GA_ACTION_E_AVGSIGNINFAIL, e.toString(), null);
					// The session is reset on every failure, whichever step threw.
					wm.resetSession();
					return false;
				}
				app.getAnalyticsTracker().trackEvent(R.string.GA_ACTION_E_AVGSIGNINOK, null, null);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				// ok is never null, because doInBackground returns only true or false. On failure
				// the screen stays open with the fields still filled.
				if (ok) {
					finish();
					openMain();
				} else {
					showMessage(R.string.avg_sign_in_fail);
				}
			}
		}.execute();
	}
}
