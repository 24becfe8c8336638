package com.ixvozo.vault.keyrecovery;

import android.os.AsyncTask;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletView;
import com.ixvozo.vault.R;
import com.ixvozo.vault.WalletController;
import com.ixvozo.vault.avgserver.ServerException;

/**
 * The account password signs in and the key escrowed in the account is fetched into the key
 * store, which clears its removed mark; then the board opens.
 */
public class KeyRecoverView extends AVGWalletView {
	private final EditText passwordEdit;

	public KeyRecoverView(AVGWalletActivity activity) {
		super(activity);
		clearMoreMenu();
		setContent(activity.getLayoutInflater().inflate(R.layout.define_pin, null));
		findViewById(R.id.switchShow).setVisibility(View.GONE);
		passwordEdit = (EditText) findViewById(R.id.new_pin_txt_edit);
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEdit.setHint(R.string.item_login_password);
		View recoverButton = findViewById(R.id.nav_next);
		TextView recoverLabel = (TextView) recoverButton.findViewById(R.id.value);
		recoverLabel.setText(R.string.recover_key_btn_txt);
		recoverLabel.setTextColor(getResources().getColor(R.color.nav_col_enabled));
		((ImageView) recoverButton.findViewById(R.id.image)).setImageResource(R.drawable.navigation_forward);
		recoverButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recoverKey();
			}
		});
	}

	void recoverKey() {
		final WalletController wallet = getApplication().getWalletManager();
		new AsyncTask<String, Void, Integer>() {
			@Override
			protected Integer doInBackground(String... password) {
				try {
					wallet.importAesKey(getContext(), wallet.avgSignIn(getContext(), wallet.getAvgLogin(), password[0]));
					return 0;
				} catch (ServerException e) {
					return R.string.key_recover_wrong_password;
				} catch (Exception e) {
					Log.e("KeyRecoverView", "key not recovered", e);
					return R.string.key_recover_failed;
				}
			}

			@Override
			protected void onPostExecute(Integer message) {
				if (message == 0) {
					getActivity().openMain();
				} else {
					Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
				}
			}
		}.execute(passwordEdit.getText().toString());
	}
}
