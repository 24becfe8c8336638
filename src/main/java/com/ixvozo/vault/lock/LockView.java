package com.ixvozo.vault.lock;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletView;
import com.ixvozo.vault.R;
import com.ixvozo.vault.WalletController;

import java.io.IOException;
import java.util.Date;

/**
 * The PIN field of the lock screen. The right PIN opens the key store and the board. Every
 * third wrong PIN in a row records a break-in and pauses PIN input; the third such break-in
 * also marks the vault key removed, so it must be recovered from the account.
 */
public class LockView extends AVGWalletView {
	static final int ATTEMPTS_PER_BREAK_IN = 3;
	static final int BREAK_INS_BEFORE_KEY_REMOVAL = 3;
	static final int INPUT_PAUSE_SECONDS = 30;

	private final EditText pinEdit;

	public LockView(AVGWalletActivity activity) {
		super(activity);
		clearActionBarMenu();
		clearMoreMenu();
		setContent(activity.getLayoutInflater().inflate(R.layout.define_pin, null));
		findViewById(R.id.switchShow).setVisibility(View.GONE);
		pinEdit = (EditText) findViewById(R.id.new_pin_txt_edit);
		pinEdit.setHint(R.string.pin);
		pinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitPin();
					return true;
				}
				return false;
			}
		});
		View okButton = findViewById(R.id.nav_next);
		TextView okLabel = (TextView) okButton.findViewById(R.id.value);
		okLabel.setText(R.string.common_ok_txt);
		okLabel.setTextColor(getResources().getColor(R.color.nav_col_enabled));
		((ImageView) okButton.findViewById(R.id.image)).setImageResource(R.drawable.navigation_forward);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPin();
			}
		});
		pauseInput();
	}

	/** Keeps the PIN field disabled until the pause set after the last break-in is over. */
	private void pauseInput() {
		long left = getApplication().getWalletManager().getPinInputDisabled() * 1000L - System.currentTimeMillis();
		pinEdit.setEnabled(left <= 0);
		if (left > 0) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					pauseInput();
				}
			}, left);
		}
	}

	void submitPin() {
		if (!pinEdit.isEnabled()) {
			return;
		}
		WalletController wallet = getApplication().getWalletManager();
		String pin = pinEdit.getText().toString();
		if (pin.length() == 0) {
			Toast.makeText(getContext(), R.string.common_blank, Toast.LENGTH_SHORT).show();
			return;
		}
		// LockActivity made sure the key store file exists, so a wrong PIN cannot create a new key.
		if (wallet.createKeyStore(pin)) {
			wallet.setFailedUnlocks(0);
			getActivity().trackEvent(R.string.GA_ACTION_E_PINSCREENCORRECTPIN, null, -1);
			getActivity().openMain();
			return;
		}
		int failed = wallet.getFailedUnlocks() + 1;
		wallet.setFailedUnlocks(failed);
		getActivity().trackEvent(R.string.GA_ACTION_E_PINSCREENBADPIN, null, -1);
		pinEdit.setText(null);
		if (failed % ATTEMPTS_PER_BREAK_IN != 0) {
			Toast.makeText(getContext(), R.string.invalid_pin, Toast.LENGTH_SHORT).show();
			return;
		}
		if (failed >= ATTEMPTS_PER_BREAK_IN * BREAK_INS_BEFORE_KEY_REMOVAL) {
			wallet.markAesKeyRemoved();
		}
		wallet.setPinInputDisabled((int) (System.currentTimeMillis() / 1000) + INPUT_PAUSE_SECONDS);
		pauseInput();
		Toast.makeText(getContext(), getContext().getString(R.string.pin_input_disabled, INPUT_PAUSE_SECONDS), Toast.LENGTH_LONG).show();
		recordBreakIn();
	}

	/** A break-in with the date, the last known location and a front camera picture, where the device gives them. */
	private void recordBreakIn() {
		final BreachAttempt attempt = new BreachAttempt();
		attempt.date = new Date();
		try {
			Location location = ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE))
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				attempt.location = location.getLatitude() + ", " + location.getLongitude();
			}
		} catch (SecurityException e) {
			Log.w("LockView", "no location permission", e);
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				Camera camera = null;
				try {
					camera = Camera.open(i);
					camera.setPreviewTexture(new SurfaceTexture(0));
					camera.startPreview();
					camera.takePicture(null, null, new Camera.PictureCallback() {
						@Override
						public void onPictureTaken(byte[] data, Camera cam) {
							cam.release();
							attempt.picture = BitmapFactory.decodeByteArray(data, 0, data.length);
							saveBreakIn(attempt);
						}
					});
					return;
				} catch (Exception e) {
					// no camera permission or the camera is busy: the record goes without a picture
					Log.w("LockView", "no break-in picture", e);
					if (camera != null) {
						camera.release();
					}
				}
			}
		}
		saveBreakIn(attempt);
	}

	/** Saves off the UI thread, since saveBreakInRecord also uploads, then flags it for the break-in log. */
	private void saveBreakIn(final BreachAttempt attempt) {
		final WalletController wallet = getApplication().getWalletManager();
		new Thread() {
			@Override
			public void run() {
				try {
					wallet.saveBreakInRecord(attempt);
					wallet.setNewBreachAttempts(true);
				} catch (IOException e) {
					Log.e("LockView", "break-in record not saved", e);
				}
			}
		}.start();
	}
}
