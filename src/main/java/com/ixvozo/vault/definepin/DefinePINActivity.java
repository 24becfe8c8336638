/*
 * Screen for setting the first PIN. It calls deleteKeyStore on creation, then lets the user enter
 * one PIN and set it as the key store password with a null current password. One text watcher
 * enables the forward button once the PIN reaches the minimum length, and both the button and the
 * keyboard's done or Enter action call submitPin. submitPin shows a titled toast for empty input
 * and a length toast for input outside the bounds. On success it closes this screen and opens the
 * next one. A layout listener keeps the container's minimum height at the visible window height so
 * the form moves up above the keyboard.
 */
package com.ixvozo.vault.definepin;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;

public class DefinePINActivity extends AVGWalletActivity {
	View nextButton;
	TextView nextLabel;
	ImageView nextIcon;
	EditText pinEdit;
	private CompoundButton showPinSwitch;
	private View layoutContainer;

	int visibleHeight = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((AVGWalletApplication) getApplication()).getAnalyticsTracker().trackView(R.string.GA_ACTION_S_CREATEPINSCREEN);
		((AVGWalletApplication) getApplication()).getWalletManager().deleteKeyStore();

		setContentView(R.layout.define_pin);

		// add a global layout listener to track when the keyboard pops up
		// so we can push up the screen
		getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				// r will be populated with the coordinates of your view that
				// area still visible.
				getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				int newHeight = r.height();

				// The container is updated only when the visible height actually changes, so
				// repeated layout passes with the same frame do nothing.
				if (visibleHeight != newHeight) {
					visibleHeight = newHeight;

					adjustContainerHeight();
				}
			}
		});

		layoutContainer = findViewById(R.id.layout_container);
		// Runs once before any layout pass, while visibleHeight is still 0.
		adjustContainerHeight();

		// initialize next button
		View nav = findViewById(R.id.nav_next);
		nav.setVisibility(View.VISIBLE);

		// The whole navigation view acts as the button. It has no click listener until the watcher
		// enables it, so taps do nothing at first.
		nextButton = nav;
		nextLabel = (TextView) nav.findViewById(R.id.value);
		nextIcon = (ImageView) nav.findViewById(R.id.image);

		pinEdit = (EditText) findViewById(R.id.new_pin_txt_edit);
		pinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

		pinEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the lower bound controls the button, so a PIN longer than the maximum still
				// enables it and is then rejected in submitPin.
				if (s.length() < getResources().getInteger(R.integer.min_pin_lenght)) {
					nextButton.setOnClickListener(null);
					nextLabel.setTextColor(getResources().getColor(R.color.nav_col_disabled));
					nextIcon.setImageResource(R.drawable.navigation_forward_disabled);
				} else {
					nextButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							submitPin();
						}
					});
					nextLabel.setTextColor(getResources().getColor(R.color.nav_col_enabled));
					nextIcon.setImageResource(R.drawable.navigation_forward);
				}
			}
		});

		// add a listener that on press done submits
		pinEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Enter submits on key-down; its key-up is only consumed.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						submitPin();
					}
					handled = true;
				}
				return handled;
			}
		});

		// find the switch we want to update on switch state change
		showPinSwitch = (CompoundButton) findViewById(R.id.switchShow);
		showPinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) { // on change of state
				// updates the show/hide password
				pinEdit.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
				pinEdit.setSelection(pinEdit.getText().length());
			}
		});
	}

	final void adjustContainerHeight() {

		layoutContainer.setMinimumHeight(visibleHeight);
		layoutContainer.requestLayout();
	}

	@Override
	public void closeActivity() {
		finish();
	}

	protected void submitPin() {
		String pin = pinEdit.getText().toString();

		if (pin.length() == 0) {
			// An empty PIN gets a centred toast whose view is replaced by an inflated titled
			// layout with the oops title and the blank-field message.
			final Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			final LinearLayout toastLayout = (LinearLayout) View.inflate(this, R.layout.titled_toast, null);
			final TextView title = (TextView) toastLayout.findViewById(R.id.title);
			title.setText(R.string.oops);
			final TextView message = (TextView) toastLayout.findViewById(R.id.message);
			message.setText(R.string.common_blank);
			toast.setView(toastLayout);
			toast.show();
			pinEdit.requestFocus();

		} else if (pin.length() >= getResources().getInteger(R.integer.min_pin_lenght) && pin.length() <= getResources().getInteger(R.integer.max_pin_lenght)) {
			// If changeKeyStorePassword fails, nothing is shown and the screen stays open.
			if (((AVGWalletApplication) getApplication()).getWalletManager().changeKeyStorePassword(pin, null)) {
				// Reached only after changeKeyStorePassword accepts the PIN with a null current
				// password.
				trackEvent(R.string.GA_ACTION_E_CREATEPIN_OK, null, -1L);

				hideKeyboard(this, pinEdit);

				// Finishing first means this screen is not left on the back stack behind the one
				// openNextScreen(null, true) opens.
				closeActivity();

				openNextScreen(null, true);

			}

		} else {
			// Any non-empty PIN outside the inclusive bounds lands here; for example, 3 characters
			// with a minimum of 4.
			Toast toast = Toast.makeText(this, R.string.invalid_pin_length, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			pinEdit.requestFocus();
		}
	}

	/**
	 * Hides the soft keyboard
	 */
	public static void hideKeyboard(Activity activity, View view) {
		InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The view's window token tells the input method which window's keyboard to hide.
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
