/*
 * Hosts the cloud-choice view and keeps the sign-in state that gates its buttons: setSignInState
 * records the stage and enables the provider buttons only in NOT_SIGNED_IN or SIGNED_IN. Accounts
 * arrive either from the account-list dialog (id 1) or from the result of request 0. Both paths go
 * through selectAccount, which sets the application's selected account, signInStep and the state.
 * onResume refreshes the view first so it can act on the current sign-in state, and signInStep
 * decides which base resume runs.
 */
package com.ixvozo.vault.cloudservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;

public class SelectCloudActivity extends AVGWalletActivity {
    public static final String[] ACCOUNT_TYPES = {"com.google"};
    /**
     * Bundle key under which onCreateDialog expects the Account array to list.
     */
    public static String ACCOUNTS_EXTRA_KEY = "accounts";
    /**
     * 3 while a chosen account is being signed in, 0 otherwise; set by selectAccount and
     * onActivityResult.
     */
    public int signInStep;
    CloudSyncView cloudView;
    private SharedPreferences preferences;
    /**
     * Changes go through setSignInState, which also updates the view's buttons, so cloudView must
     * exist first.
     */
    private SignInState signInState = SignInState.NOT_SIGNED_IN;

    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle extras = getIntent().getExtras();
        // Missing extras mean the screen is not shown as a dialog; cloudView is created here,
        // before any state change can reach it.
        this.cloudView = new CloudSyncView(this, extras != null ? extras.getBoolean("com.ixvozo.vault.cloudservice.asDialog") : false);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onCancel() {
        closeActivity();
    }

    @Override
    protected void onResume() {
        // Refreshing first lets the view act on the current sign-in state before the base resume
        // runs.
        this.cloudView.refresh();
        // While an account is being signed in, skip the regular resume handling
        if (this.signInStep == 0) {
            super.onResume();
        } else {
            super.onResumeBase();
        }
    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        AlertDialog alertDialog = null;
        switch (id) {
            case 1:
                // Case 1 needs a non-null bundle; a missing array is treated as empty, which
                // leaves only the other-account entry.
                Account[] parcelableArray = (Account[]) bundle.getParcelableArray(ACCOUNTS_EXTRA_KEY);
                if (parcelableArray == null) {
                    parcelableArray = new Account[0];
                }
                final Account[] accounts = parcelableArray;
                // One entry per account plus a trailing "other account" entry
                String[] names = new String[parcelableArray.length + 1];
                // For two accounts, names has three slots: indexes 0 and 1 hold the account names
                // and index 2 holds the other-account label.
                int index = 0;
                for (Account account : parcelableArray) {
                    names[index] = account.name;
                    index++;
                }
                names[index] = getString(R.string.account_other);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_accounts_title);
                builder.setSingleChoiceItems(names, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Any index past the last account means the other-account entry, which
                        // starts the Google account chooser and marks the state SIGNED_IN.
                        if (which < accounts.length) {
                            onAccountSelected(accounts[which]);
                        } else {
                            SelectCloudActivity.this.cloudView.chooseGoogleAccount();
                            SelectCloudActivity.this.setSignInState(SignInState.SIGNED_IN);
                        }
                        // Dismissing after the state change lets the dismiss listener see the new
                        // state.
                        dialogInterface.dismiss();
                    }
                });
                alertDialog = builder.create();
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // A dismissal that did not lead to SIGNED_IN or SIGNING_IN resets the
                        // state and the checkboxes.
                        if (SelectCloudActivity.this.getSignInState() != SignInState.SIGNED_IN && SelectCloudActivity.this.getSignInState() != SignInState.SIGNING_IN) {
                            SelectCloudActivity.this.setSignInState(SignInState.NOT_SIGNED_IN);
                            SelectCloudActivity.this.cloudView.updateCheckboxes();
                        }
                    }
                });
                break;
        }
        // Other ids fall back to the platform's one-argument onCreateDialog.
        return alertDialog == null ? super.onCreateDialog(id) : alertDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request 0 carries the picked account name; an empty or absent name leaves the state
            // unchanged.
            case 0:
                if (intent != null) {
                    Log.e("Preferences", "SELECTED ACCOUNT WITH EXTRA: " + intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                    String accountName = intent.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    Log.d("Preferences", "Selected account: " + accountName);
                    if (accountName != null && accountName.length() > 0) {
                        selectAccount(((AVGWalletApplication) getApplication()).findAccountByName(accountName));
                        return;
                    }
                    return;
                }
                // With no result data, the application's legacy selected account is used instead.
                this.signInStep = 0;
                selectAccount(((AVGWalletApplication) getApplication()).getLegacySelectedAccount());
                return;
            case 1:
                // Request 1 only reports the Drive authorization outcome in a toast.
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, "Google Drive authorized", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Toast.makeText(this, "Google Drive not authorized", Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * A null account clears the choice and sets signInStep 0 and NOT_SIGNED_IN; any other account
     * sets step 3 and SIGNING_IN, which disables the provider buttons.
     */
    public void selectAccount(Account account) {
        ((AVGWalletApplication) getApplication()).setSelectedAccount(account);
        if (account != null) {
            this.signInStep = 3;
        } else {
            this.signInStep = 0;
        }
        if (account != null) {
            setSignInState(SignInState.SIGNING_IN);
        } else {
            setSignInState(SignInState.NOT_SIGNED_IN);
        }
    }

    public void onAccountSelected(Account account) {
        // Refreshing right after selecting lets the view finish sign-in at once when the wallet
        // manager already reports the cloud as signed in.
        selectAccount(account);
        this.cloudView.refresh();
    }

    public SignInState getSignInState() {
        return this.signInState;
    }

    public void setSignInState(SignInState signInState) {
        Log.v(SelectCloudActivity.class.getSimpleName(), "Signing state is " + signInState);
        this.signInState = signInState;
        // CHOOSING_ACCOUNT and SIGNING_IN disable the provider buttons; the two settled states
        // enable them.
        switch (signInState) {
            case NOT_SIGNED_IN:
            case SIGNED_IN:
                this.cloudView.setProgress(false);
                return;
            default:
                this.cloudView.setProgress(true);
                return;
        }
    }

    /**
     * Records the cloud step of the first run as done.
     */
    public void completeCloudSetup() {
        // commit writes synchronously, so the flag is stored before the caller opens the main
        // screen.
        this.preferences.edit().putBoolean("cloud_setup_done", true).commit();
    }

    public void showError(String message) {
        // Callable from a background thread, because the view posts the toast to the main looper.
        this.cloudView.setError(message);
    }
}
