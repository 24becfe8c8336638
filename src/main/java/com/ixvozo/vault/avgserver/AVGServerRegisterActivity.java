/*
 * Sign-up screen that takes an e-mail address and a password, checks them as they are typed, and
 * registers an account before signing in. Each edit to either field revalidates both and arms or
 * disarms the tick button. The tick, the keyboard's Enter key and its Done action all go through
 * submit, which marks faulty fields, starts nothing while a task is running, and otherwise runs
 * registration and then sign-in off the UI thread. The task yields a string resource id or -1,
 * which showResult turns into an error dialog, the login screen or the main screen. The ALLOW_BACK
 * extra decides whether back returns to the prior screen or exits the app and closes the key
 * store.
 */
package com.ixvozo.vault.avgserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

/**
 * Account server registration screen.
 * 
 */
public class AVGServerRegisterActivity extends AVGWalletActivity {

	/**
	 * Tick button in the top bar; its click listener is present only while validateInput(false)
	 * reports no problems.
	 */
	View navTick;
	TextView navTickText;
	ImageView navTickIcon;
	private View navBack;
	EditText emailField;
	/**
	 * Copied from the ALLOW_BACK extra in onCreate; it picks between goBack and exitApp, and it is
	 * passed on to the login screen.
	 */
	boolean allowBack = false;
	EditText passwordField;
	private CompoundButton showPasswordSwitch;
	private View loginButton;
	/**
	 * Held so submit can tell whether a request is still running and refuse to start another.
	 */
	AsyncTask<String, Integer, Integer> registerTask;
	// The running request's dialog, kept here so that it goes with the screen's window.
	private ProgressDialog progressDialog;
	// Set once the screen is gone (e.g. rotated), so a request still running shows nothing on it.
	private boolean destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AVGWalletApplication) getApplication()).getAnalyticsTracker().trackView(R.string.GA_ACTION_S_AVGSIGNUPSCREEN);
		View view = getLayoutInflater().inflate(R.layout.avg_wallet_my_account_layout, null);
		setContentView(view);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// The first child of the scroll view gets a minimum height, so the content fills the
		// visible window even when it is short.
		View scrollContainer = ((ViewGroup) view.findViewById(R.id.scrollView1)).getChildAt(0);

		Rect r = new Rect();
		Window w = getWindow();
		w.getDecorView().getWindowVisibleDisplayFrame(r);
		int windowHeight = r.height();
		double density = getResources().getDisplayMetrics().density; // hide bar
																		// +
																		// padding
		double viewHeight = windowHeight - Math.ceil(25 * density) - (48 * density);
		scrollContainer.setMinimumHeight((int) viewHeight);

		Intent i = getIntent();
		// show back arrow if allowed
		navBack = findViewById(R.id.nav_back);
		// The extra's default is the field's initial false, so a missing extra or a null intent
		// hides the top bar.
		if (i != null && i.getBooleanExtra("ALLOW_BACK", allowBack)) {
			allowBack = true;
			navBack.setVisibility(View.VISIBLE);
			((TextView) navBack.findViewById(R.id.value)).setTextColor(this.getResources().getColor(
					R.color.nav_col_enabled));
			((ImageView) navBack.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back);
			navBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
		} else {
			allowBack = false;
			// hide nav bar
			findViewById(R.id.top_bar).setVisibility(View.INVISIBLE);
		}

		navTick = findViewById(R.id.nav_tick);
		navTick.setVisibility(View.VISIBLE);
		navTickText = (TextView) navTick.findViewById(R.id.value);
		navTickIcon = (ImageView) navTick.findViewById(R.id.image);

		emailField = (EditText) findViewById(R.id.avg_wallet_my_account_login);
		// The watcher is added after the hint text is set, so the tick gets no click listener
		// until the user edits either field.
		emailField.setText(i.getStringExtra("HINT_EMAIL"));
		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Checks without marking fields, so typing never turns a field red; the tick is
				// armed only when every check passes.
				int problems = validateInput(false);
				if (problems != 0) {
					navTick.setOnClickListener(null);
					navTickText.setTextColor(getResources().getColor(R.color.nav_col_disabled));
					navTickIcon.setImageResource(R.drawable.navigation_accept_disabled);
				} else {
					navTick.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							submit();
						}
					});
					navTickText.setTextColor(getResources().getColor(R.color.nav_col_enabled));
					navTickIcon.setImageResource(R.drawable.navigation_accept);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		passwordField = (EditText) findViewById(R.id.avg_wallet_my_account_encyption_key_btn);
		passwordField.setTypeface(Typeface.DEFAULT);
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Same rule as the e-mail watcher, because a valid form needs both fields, and
				// either one can be edited last.
				int problems = validateInput(false);
				if (problems != 0) {
					navTick.setOnClickListener(null);
					navTickText.setTextColor(getResources().getColor(R.color.nav_col_disabled));
					navTickIcon.setImageResource(R.drawable.navigation_accept_disabled);
				} else {
					navTick.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							submit();
						}
					});
					navTickText.setTextColor(getResources().getColor(R.color.nav_col_enabled));
					navTickIcon.setImageResource(R.drawable.navigation_accept);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Hardware Enter (on key-down; its key-up is only consumed) and the IME Done action
				// both submit. Returning true consumes the event; so a failed validation consumes it
				// and the keyboard stays open, while a started or running task lets default handling
				// go on.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					return (event != null && event.getAction() != KeyEvent.ACTION_DOWN) || !submit();
				}
				return false;
			}
		});

		showPasswordSwitch = (CompoundButton) findViewById(R.id.switchShow);
		showPasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A null transformation shows the password as plain text; checking the switch off
				// masks it again.
				passwordField.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
				// Puts the cursor back at the end of the text after the transformation is swapped.
				passwordField.setSelection(passwordField.getText().length());
			}
		});

		loginButton = findViewById(R.id.avg_server_register_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String email = emailField.getText().toString();

				// close this screen and open the login screen
				finishScreen();
				// The typed e-mail is handed on so the login screen opens pre-filled; no result id
				// is passed on this path.
				openServerLogin(email, null, allowBack);
			}
		});

		hideKeyboard(this, emailField);
	}

	/**
	 * Static so other screens can call it; it works only once the view is attached, since it uses
	 * that view's window token.
	 */
	public static void hideKeyboard(Activity activity, View lastUsedEdittext) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(lastUsedEdittext.getWindowToken(), 0);
	}

	@Override
	public void onBackPressed() {
		if (allowBack) {
			goBack();
		} else {
			// Without a back target, back leaves the whole app rather than a single screen.
			exitApp();
		}
	}

	/**
	 * Finishes this step and shows the screen before it.
	 */
	public void goBack() {
		finishScreen();
		showPreviousScreen();
	}

	/**
	 * Exit main application.
	 */
	private void exitApp() {
		finishScreen();
		finishAllActivities();
		((AVGWalletApplication) getApplication()).getWalletManager().closeKeyStore();
	}

	@Override
	public void onResume() {
		super.onResume();
		// check if wallet is open and active
		if (((AVGWalletApplication) getApplication()).getWalletManager().getKeyStore() == null) {
			lockApp();
		}
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		// Dismissed here because the dialog belongs to this activity's window, and a task that
		// outlives the screen would leave it showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Finish this activity.
	 */
	@Override
	public void finishScreen() {
		finish();
	}

	/**
	 * Returns a bit set, with 0 meaning valid. Bit 1 marks an e-mail problem and bit 2 a password
	 * problem; the higher bits tell the cases apart. Callers read only bits 1 and 2 or test for
	 * nonzero. Example: an empty e-mail and the password "abc" with a minimum of 8 give 33 | 66 =
	 * 99, so both low bits are set.
	 */
	private int validateInput(boolean markMistakes) {
		String email = emailField.getText().toString();
		String pwd = passwordField.getText().toString();

		// check for valid password length
		int result = 0;
		final int minLength = this.getResources().getInteger(R.integer.min_my_account_pwd_length);
		// A too-short password is flagged only when it is non-empty; the empty case is flagged
		// separately below.
		if (!TextUtils.isEmpty(pwd) && pwd.length() < minLength) {
			result |= 64 + 2;
		}

		// check for valid email
		if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			// 17 sets bit 1 plus a bit of its own, so an invalid e-mail is told apart from an
			// empty one (33).
			result |= 17;
		}

		if (TextUtils.isEmpty(pwd)) {
			result |= 128 + 2;
		}
		if (TextUtils.isEmpty(email)) {
			result |= 32 + 1;
		}

		// Marking applies only on submit. Each faulty field gets a mistake background and a
		// watcher that clears it once that field alone passes its own rule.
		if (markMistakes) {
			if ((result & 2) != 0) {
				passwordField.setBackgroundResource(R.drawable.textfield_mistake_holo_dark);
				// The field's tag holds its one marking watcher, which each marking call replaces.
				passwordField.removeTextChangedListener((TextWatcher) passwordField.getTag());
				passwordField.setTag(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						String pwd = passwordField.getText().toString();
						// Uses the minimum length captured when the marking happened, so the
						// background turns normal as soon as the password is long enough.
						if (!TextUtils.isEmpty(pwd) && pwd.length() >= minLength) {
							passwordField.setBackgroundResource(R.drawable.edit_text_holo_dark);
						} else {
							passwordField.setBackgroundResource(R.drawable.textfield_mistake_holo_dark);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
				passwordField.addTextChangedListener((TextWatcher) passwordField.getTag());
				// The password takes focus first and the e-mail field after it, so when both are
				// wrong the focus ends on the e-mail field, which matches the toast submit shows
				// first.
				passwordField.requestFocus();
			}
			if ((result & 1) != 0) {
				emailField.setBackgroundResource(R.drawable.textfield_mistake_holo_dark);
				emailField.removeTextChangedListener((TextWatcher) emailField.getTag());
				emailField.setTag(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						String mail = emailField.getText().toString();
						if (!TextUtils.isEmpty(mail) && Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
							emailField.setBackgroundResource(R.drawable.edit_text_holo_dark);
						} else {
							emailField.setBackgroundResource(R.drawable.textfield_mistake_holo_dark);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
				emailField.addTextChangedListener((TextWatcher) emailField.getTag());
				emailField.requestFocus();
			}
		}

		return result;
	}

	/**
	 * Returns false only when validation fails and a toast is shown. It returns true when a task
	 * starts, and also when one is already running.
	 */
	final boolean submit() {
		// A finished task, or no task yet, allows a new attempt; while one is running, a second
		// request is never started.
		if (registerTask == null || registerTask.getStatus() != AsyncTask.Status.RUNNING) {
			int result = validateInput(true); // also highlight fields
			// The e-mail is checked before the password, so only one toast appears, and it is
			// about the e-mail when both fields are wrong.
			if ((result & 1) != 0) {
				final Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				LinearLayout toastView = (LinearLayout) View.inflate(this, R.layout.titled_toast, null);
				((TextView) toastView.findViewById(R.id.title)).setText(R.string.oops);
				((TextView) toastView.findViewById(R.id.message)).setText(R.string.email_invalid);
				toast.setView(toastView);
				toast.show();
				emailField.requestFocus();
				return false;
			} else if ((result & 2) != 0) {
				final Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				LinearLayout toastView = (LinearLayout) View.inflate(this, R.layout.titled_toast, null);
				((TextView) toastView.findViewById(R.id.title)).setText(R.string.oops);
				((TextView) toastView.findViewById(R.id.message)).setText(R.string.password_invalid);
				toast.setView(toastView);
				toast.show();
				passwordField.requestFocus();
				return false;
			}

			final String emailText = emailField.getText().toString();
			final String passwordText = passwordField.getText().toString();
			// The dialog is built in the instance initializer, on the UI thread, when the task is
			// created, so it exists before onPreExecute shows it.
			registerTask = new AsyncTask<String, Integer, Integer>() {

				// Keeps the submitted e-mail so that a failed sign-in can pre-fill the login
				// screen, even if the field has changed since.
				private final String email = emailText;

				{
					progressDialog = new ProgressDialog(AVGServerRegisterActivity.this);
				}

				@Override
				protected Integer doInBackground(String... p) {
					// Runs on a background thread; p holds the e-mail and then the password, as
					// passed to execute.
					return registerAndSignIn(p);
				}

				@Override
				protected void onPostExecute(Integer result) {
					showResult(result);
				}

				@Override
				protected void onPreExecute() {
					progressDialog.setTitle(R.string.avg_register);
					progressDialog.setMessage(getResources().getString(R.string.registering));
					progressDialog.setIndeterminate(true);
					// Not cancelable, so the user cannot dismiss it while the request runs; only
					// showResult or onDestroy closes it.
					progressDialog.setCancelable(false);
					progressDialog.show();
				}

				// Two steps in a fixed order: register, then sign in with the same credentials and
				// export the AES key with the new session. A failure in either step resets the
				// session and returns that step's message id. A null body from register throws
				// inside the first try and is reported as a registration failure.
				protected Integer registerAndSignIn(String... p) {
					try {
						String result = AvgAccountClient.register(AVGServerRegisterActivity.this, p[0], p[1]);
						Log.d("Register user", result + " (" + p[0] + ")");
						if (result.equals("1")) {
							// An account already exists for this e-mail address
							((AVGWalletApplication) getApplication()).getAnalyticsTracker().trackEvent(R.string.GA_ACTION_E_AVGSIGNUPFAIL, getApplication().getString(R.string.avg_server_register_user_exist_error),
									(long) -1);
							((AVGWalletApplication) getApplication()).getWalletManager().resetSession();
							Log.e("AVGServerRegisterView", "Problems registering to Acme account: An account already exists for this email");
							return R.string.avg_server_register_user_exist_error;
						}
					} catch (Exception e) {
						((AVGWalletApplication) getApplication()).getAnalyticsTracker().trackEvent(R.string.GA_ACTION_E_AVGSIGNUPFAIL, e.toString(), (long) -1);
						((AVGWalletApplication) getApplication()).getWalletManager().resetSession();
						Log.e("AVGServerRegisterView", "Problems registering to Acme account", e);
						return R.string.avg_register_fail;
					}

					try {
						// Sign-in runs only after registration has returned a body other than "1".
						String session = ((AVGWalletApplication) getApplication()).getWalletManager().avgSignIn(AVGServerRegisterActivity.this, p[0], p[1]); // user
						Log.d("Sign-in", "Not showing session...");
						((AVGWalletApplication) getApplication()).getWalletManager().exportAesKey(AVGServerRegisterActivity.this, session);
					} catch (Exception e) {
						((AVGWalletApplication) getApplication()).getAnalyticsTracker().trackEvent(R.string.GA_ACTION_E_AVGSIGNINFAIL, e.toString(), (long) -2);
						((AVGWalletApplication) getApplication()).getWalletManager().resetSession();
						Log.e("AVGServerRegisterView", "Problems signin into Acme account after registration", e);
						return R.string.avg_register_sign_in_fail;
					}
					// -1 is not a resource id and marks success for showResult.
					return -1;
				}

				/**
				 * 
				 * @param result
				 *            ID of string resource containing error message or
				 *            -1 to signify success
				 */
				protected void showResult(Integer result) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// A failed sign-in after a successful registration sends the user to the login
					// screen with that message, since the account already exists.
					if (result == R.string.avg_register_sign_in_fail) {
						finishScreen();
						openServerLogin(email, result, allowBack);
					} else if (result >= 0) {
						if (!destroyed) {
							new AlertDialog.Builder(AVGServerRegisterActivity.this).setTitle(R.string.avg_register).setMessage(result).setNeutralButton(R.string.common_ok_txt, null).setCancelable(true)
									.create().show();
						}
					} else {
						((AVGWalletApplication) getApplication()).getAnalyticsTracker().trackEvent(R.string.GA_ACTION_E_AVGSIGNUPOK, null, (long) -1);
						// Success: the screen is finished before the signed-in hook runs and the
						// main screen opens.
						finishScreen();
						onSignedIn();
						openMain();
					}

				}
			};
			// The arguments arrive in doInBackground as p[0] and p[1].
			registerTask.execute(emailText, passwordText);
			return true;
		}
		// A request already running counts as handled, so a repeated Enter or tap starts nothing
		// new.
		return true;
	}
}
