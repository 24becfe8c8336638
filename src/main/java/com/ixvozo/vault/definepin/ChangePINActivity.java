/*
 * Screen for changing the key store PIN. The user types the current PIN and a new one. Two text
 * watchers apply one rule, that both fields reach the minimum length, to switch the accept half of
 * the navigation bar between enabled and disabled. submitNewPin first marks invalid fields through
 * validatePinField, then checks the current PIN with createKeyStore, then checks the new PIN's
 * length and that it differs from the current one. Each failure shows a centred toast; success
 * re-keys the store and closes. A global layout listener keeps the container's minimum height
 * equal to the visible window height, so the form moves up when the keyboard opens.
 */
package com.ixvozo.vault.definepin;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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
import android.widget.TextView;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;

public class ChangePINActivity extends AVGWalletActivity {
	/**
	 * Accept half of the navigation bar; the text watchers swap its click listener and its enabled
	 * or disabled look.
	 */
	View rightHalf;
	TextView valueText;
	ImageView imageView;
	EditText pinEdit;
	EditText newPinEdit;
	private CompoundButton switchShow;
	private View leftHalf;
	private View layoutContainer;

	/**
	 * The visible window frame height in pixels; 0 until the first layout pass.
	 */
	int visibleHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((AVGWalletApplication) getApplication()).getAnalyticsTracker().trackView(R.string.GA_ACTION_S_CHANGEPINSCREEN);

		setContentView(R.layout.change_pin);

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

				// Only an actual change in height updates the container, so repeated layout passes
				// with the same frame do not request layout again; for example, a drop from 1800
				// to 1050 pixels when the keyboard opens triggers one update.
				if (visibleHeight != newHeight) {
					visibleHeight = newHeight;

					adjustContainerHeight();
				}
			}
		});

		layoutContainer = findViewById(R.id.layout_container);
		// Runs once before the first layout pass, while visibleHeight is still 0, so the container
		// starts with no minimum height.
		adjustContainerHeight();

		// Read once here and captured by both text watchers below.
		final int minPinLenght = getResources().getInteger(R.integer.min_pin_lenght);

		// initialize next button
		View nav = findViewById(R.id.nav_two_halves);
		nav.setVisibility(View.VISIBLE);
		leftHalf = nav.findViewById(R.id.left_half);
		// The left half cancels: it finishes the screen without changing the PIN, then runs
		// afterClose.
		leftHalf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();

				afterClose();
			}
		});

		rightHalf = nav.findViewById(R.id.right_half);
		// This listener works from the start even though the half is drawn disabled; the watchers
		// replace it or clear it as soon as either field is edited.
		rightHalf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitNewPin();
			}
		});
		valueText = (TextView) rightHalf.findViewById(R.id.value);
		valueText.setTextColor(getResources().getColor(R.color.nav_col_disabled));

		imageView = (ImageView) rightHalf.findViewById(R.id.image);
		imageView.setImageResource(R.drawable.navigation_accept_disabled);

		pinEdit = (EditText) findViewById(R.id.pin_txt_edit);
		newPinEdit = (EditText) findViewById(R.id.new_pin_txt_edit);

		pinEdit.setSingleLine(true);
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

				// Enabled only when both fields reach the minimum; with a minimum of 4, "1234" and
				// "567" keep it disabled. The upper bound is checked only in submitNewPin.
				if (pinEdit.getText().length() < minPinLenght || newPinEdit.getText().length() < minPinLenght) {
					rightHalf.setOnClickListener(null);
					valueText.setTextColor(getResources().getColor(R.color.nav_col_disabled));
					imageView.setImageResource(R.drawable.navigation_accept_disabled);
				} else {
					// A new listener is built on every keystroke that qualifies, and each one
					// replaces the previous one.
					rightHalf.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							submitNewPin();
						}
					});
					valueText.setTextColor(getResources().getColor(R.color.nav_col_enabled));
					imageView.setImageResource(R.drawable.navigation_accept);
				}
			}
		});

		newPinEdit.setSingleLine(true);
		newPinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

		newPinEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Same rule as the current-PIN watcher, so the button follows both fields
				// whichever of them changed last.
				if (pinEdit.getText().length() < minPinLenght || newPinEdit.getText().length() < minPinLenght) {
					rightHalf.setOnClickListener(null);
					valueText.setTextColor(getResources().getColor(R.color.nav_col_disabled));
					imageView.setImageResource(R.drawable.navigation_accept_disabled);
				} else {
					rightHalf.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							submitNewPin();
						}
					});
					valueText.setTextColor(getResources().getColor(R.color.nav_col_enabled));
					imageView.setImageResource(R.drawable.navigation_accept);
				}
			}
		});

		// add a listener that on press done submits
		newPinEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Enter can arrive with an action id other than DONE, and DONE can arrive with a
				// null event, so both are accepted. Enter submits on key-down; its key-up is only
				// consumed.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						submitNewPin();
					}
					handled = true;
				}
				return handled;
			}
		});

		// find the switch we want to update on switch state change
		switchShow = (CompoundButton) findViewById(R.id.switchShow);
		switchShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) { // on change of state
				// updates the show/hide password
				newPinEdit.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
				// Puts the cursor back at the end of the text after the transformation swap.
				newPinEdit.setSelection(newPinEdit.getText().length());
			}
		});
	}

	final void adjustContainerHeight() {

		// Matching the visible frame lets the container shrink when the keyboard takes screen
		// space and grow again when it closes.
		layoutContainer.setMinimumHeight(visibleHeight);
		layoutContainer.requestLayout();
	}

	@Override
	public void close() {
		finish();
	}

	@Override
	protected void onBackAction() {
		close();
	}

	protected void submitNewPin() {
		String currentPIN = pinEdit.getText().toString();
		String newPIN = newPinEdit.getText().toString();
		// Each field that fails gets the error background and takes focus. When both fail, focus
		// ends on pinEdit because it is checked last.
		validatePinField(newPinEdit, newPIN.equals(currentPIN));
		validatePinField(pinEdit, false);

		// A false result from createKeyStore with the typed current PIN is reported as an invalid
		// PIN, and the new PIN is not examined.
		if (!((AVGWalletApplication) getApplication()).getWalletManager().createKeyStore(currentPIN)) {
			Toast toast = Toast.makeText(this, R.string.invalid_pin, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			pinEdit.requestFocus();
		} else if (newPIN.length() >= getResources().getInteger(R.integer.min_pin_lenght) && newPIN.length() <= getResources().getInteger(R.integer.max_pin_lenght)) {
			if (TextUtils.equals(currentPIN, newPIN)) {
				Toast toast = Toast.makeText(this, R.string.same_new_pin, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				newPinEdit.requestFocus();
			} else {
				// not the same pin, try to unlock and save the PIN
				if (((AVGWalletApplication) getApplication()).getWalletManager().changeKeyStorePassword(newPIN, currentPIN)) {
					// pin changed
					Toast.makeText(this, R.string.pin_change_success, Toast.LENGTH_SHORT).show();
					// Reached only when changeKeyStorePassword(newPIN, currentPIN) returns true;
					// on false nothing is shown and the screen stays open.
					trackEvent(R.string.GA_ACTION_S_CHANGEPIN_OK, null, -1L);

					// Hides the keyboard before finishing, while newPinEdit is still attached to
					// its window.
					hideKeyboard(this, newPinEdit);

					close();

					afterClose();
				}
			}

		} else {
			Toast toast = Toast.makeText(this, R.string.invalid_pin_length, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			newPinEdit.requestFocus();
		}
	}

	/**
	 * Returns true only for text that is all digits, within the inclusive length bounds and, when
	 * isSameAsOriginal is false, not equal to the current PIN. On failure it sets the error
	 * background, takes focus and attaches a watcher that restores the normal background once the
	 * text becomes valid. That watcher does not apply the sameness rule.
	 */
	boolean validatePinField(final EditText text, boolean isSameAsOriginal) {
		String field = text.getText().toString();
		final int minLength = getResources().getInteger(R.integer.min_pin_lenght);
		final int maxLength = getResources().getInteger(R.integer.max_pin_lenght);

		boolean isValid = !isSameAsOriginal && TextUtils.isDigitsOnly(field) && field.length() >= minLength && field.length() <= maxLength;
		if (!isValid) {
			text.setBackgroundResource(R.drawable.textfield_mistake_holo_dark);
			// The field's tag holds its one marking watcher, which each failed check replaces.
			text.removeTextChangedListener((TextWatcher) text.getTag());
			text.setTag(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String field = text.getText().toString();

					if (TextUtils.isDigitsOnly(field) && field.length() >= minLength && field.length() <= maxLength) {
						text.setBackgroundResource(R.drawable.edit_text_holo_dark);
					} else {
						text.setBackgroundResource(R.drawable.textfield_mistake_holo_dark);
					}
				}
			});
			// The watcher is stored in the tag before it is added, so the next failed check
			// removes exactly this instance.
			text.addTextChangedListener((TextWatcher) text.getTag());
			text.requestFocus();
		}

		return isValid;
	}

	/**
	 * Hides the soft keyboard
	 */
	public static void hideKeyboard(Activity activity, View view) {
		// The view's window token tells the input method which window's keyboard to hide.
		InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
