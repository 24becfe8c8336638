/*
 * Builds the cloud-choice screen, installs it as the content of its SelectCloudActivity, and
 * drives sign-in for the chosen backend. A provider button calls selectProvider, which disconnects
 * cloud services, records the provider and starts authorization with the shared signInListener,
 * moving the activity's state from NOT_SIGNED_IN to CHOOSING_ACCOUNT. On success the listener
 * prepares the chosen backend on a background task, then marks the activity signed in and setup
 * complete; on failure it resets the state. refresh replays that listener when the activity
 * resumes. The checkboxes give selection feedback only when the screen is shown as a dialog.
 */
package com.ixvozo.vault.cloudservice;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;
import com.ixvozo.vault.cloudservice.dropbox.DropboxCloudService;
import com.ixvozo.vault.cloudservice.gdrive.GoogleDriveService;

public class CloudSyncView extends FrameLayout {
    private final View dropboxButton;
    private final View googleCheckbox;
    private final View googleDriveButton;
    private final View skipButton;
    SelectCloudActivity activity;
    /**
     * True when opened as a dialog: this adds the close button, hides the container's last child
     * and turns on checkbox feedback in updateCheckboxes and selectProvider.
     */
    private boolean asDialog;
    private final View dropboxCheckbox;
    /**
     * Handed to each provider's authorization, and hidden once sign-in completes.
     */
    final WebView webView;
    /**
     * Created once in the constructor and shared by selectProvider, chooseGoogleAccount and
     * refresh, so every sign-in path ends in the same handling.
     */
    private SignInCallback signInListener = null;
    // 0 = none, 1 = Dropbox, 2 = Google Drive
    int selectedProvider = 0;

    public CloudSyncView(final SelectCloudActivity selectCloudActivity, boolean asDialog) {
        super(selectCloudActivity);
        this.activity = selectCloudActivity;
        // Inflated without a parent; this inflated layout, not this FrameLayout, becomes the
        // activity's content at the end of the constructor.
        View layout = selectCloudActivity.getLayoutInflater().inflate(R.layout.cloud_sync_layout, null);
        View container = layout.findViewById(R.id.layout_container);
        Rect rect = new Rect();
        selectCloudActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Makes the container at least as tall as the visible window minus 25 dp rounded up; for
        // example, a 1800 px frame at density 1.5 gives 1800 - ceil(37.5) = 1762 px.
        container.setMinimumHeight((int) (rect.height() - Math.ceil(25.0f * selectCloudActivity.getResources().getDisplayMetrics().density)));
        this.asDialog = asDialog;
        if (asDialog) {
            // Assumes the container is a ViewGroup whose second child is the close button; in
            // dialog mode, closing just finishes the activity.
            View closeButton = ((ViewGroup) container).getChildAt(1);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectCloudActivity.finish();
                }
            });
            ((ViewGroup) container).getChildAt(((ViewGroup) container).getChildCount() - 1).setVisibility(View.GONE);
        }
        this.dropboxButton = layout.findViewById(R.id.dropbox);
        this.dropboxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CloudSyncView.this.selectProvider(1);
            }
        });
        this.googleDriveButton = layout.findViewById(R.id.google_drive);
        this.googleDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CloudSyncView.this.selectProvider(2);
            }
        });
        this.skipButton = layout.findViewById(R.id.cloud_sync_skip);
        this.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping still marks the cloud step as done, then opens the main screen before
                // finishing this one.
                selectCloudActivity.completeCloudSetup();
                selectCloudActivity.openMain();
                selectCloudActivity.finish();
            }
        });
        this.googleCheckbox = layout.findViewById(R.id.checkbox1);
        this.dropboxCheckbox = layout.findViewById(R.id.checkbox2);
        this.webView = (WebView) layout.findViewById(R.id.webview);
        // Receives the outcome of the authorization started in selectProvider or
        // chooseGoogleAccount, and refresh calls it again on resume.
        this.signInListener = new SignInCallback() {
            @Override
            public void onResult(boolean success) {
                if (!success) {
                    // Dropping back to NOT_SIGNED_IN re-enables the provider buttons through
                    // setProgress.
                    selectCloudActivity.setSignInState(SignInState.NOT_SIGNED_IN);
                } else {
                    // Backend preparation runs in doInBackground, off the main thread;
                    // onPostExecute brings the result back to the main thread, where views and
                    // state are updated.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... voidArr) {
                            return signIn(voidArr);
                        }

                        @Override
                        protected void onPostExecute(Boolean signedIn) {
                            onSignInResult(signedIn);
                        }

                        protected Boolean signIn(Void[] voidArr) {
                            // Dropbox needs no further preparation after authorization, so it
                            // counts as signed in at once.
                            if (CloudSyncView.this.selectedProvider == 1) {
                                return true;
                            }
                            if (CloudSyncView.this.selectedProvider == 2) {
                                try {
                                    AVGWalletApplication app = (AVGWalletApplication) selectCloudActivity.getApplication();
                                    // The Drive space is named from the account login with an
                                    // "avgvault_" prefix.
                                    GoogleDriveService.getInstance(app).prepareDrive("avgvault_" + app.getWalletManager().getAvgLogin(), selectCloudActivity);
                                    return true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // setError posts its toast to the main looper, so it can be
                                    // called here on the background thread.
                                    CloudSyncView.this.setError(CloudSyncView.this.getContext().getString(R.string.error_signing_in_cloud));
                                    return false;
                                }
                            }
                            // With no provider chosen (0), the sign-in ends as a failure.
                            return false;
                        }

                        protected void onSignInResult(Boolean signedIn) {
                            if (signedIn.booleanValue()) {
                                // Order: hide the web view, mark SIGNED_IN so the buttons
                                // re-enable, then store the setup-done flag.
                                CloudSyncView.this.webView.setVisibility(View.GONE);
                                selectCloudActivity.setSignInState(SignInState.SIGNED_IN);
                                selectCloudActivity.completeCloudSetup();
                                return;
                            }
                            // A null account sends the activity back to NOT_SIGNED_IN and resets
                            // its signInStep to 0.
                            selectCloudActivity.selectAccount(null);
                        }
                    }.execute(new Void[0]);
                }
            }
        };
        selectCloudActivity.setContentView(layout);
    }

    public void refresh() {
        // If the activity is SIGNING_IN or SIGNED_IN and the wallet manager reports a cloud
        // sign-in, success goes to signInListener again. If it is still CHOOSING_ACCOUNT with
        // Dropbox selected, Dropbox's current authentication decides success or failure. Every
        // path then updates the checkboxes.
        SignInState state = this.activity.getSignInState();
        Log.v("SelectCloudView", "Signing state: " + state);
        if ((state == SignInState.SIGNING_IN || state == SignInState.SIGNED_IN) && ((AVGWalletApplication) this.activity.getApplication()).getWalletManager().isCloudSignedIn()) {
            this.signInListener.onResult(true);
        } else if (state == SignInState.CHOOSING_ACCOUNT && this.selectedProvider == 1) {
            this.signInListener.onResult(DropboxCloudService.getInstance(getContext()).isAuthenticated());
        }
        updateCheckboxes();
    }

    public void updateCheckboxes() {
        // Outside dialog mode, the checkboxes and button selection are left unchanged.
        if (this.asDialog) {
            boolean isSignedIn = GoogleDriveService.getInstance(getContext()).isSignedIn();
            boolean isAuthenticated = DropboxCloudService.getInstance(getContext()).isAuthenticated();
            this.googleCheckbox.setVisibility(isAuthenticated ? View.VISIBLE : View.GONE);
            this.dropboxButton.setSelected(isAuthenticated);
            this.dropboxCheckbox.setVisibility(isSignedIn ? View.VISIBLE : View.GONE);
            this.googleDriveButton.setSelected(isSignedIn);
        }
    }

    /**
     * Expects 1 for Dropbox or 2 for Google Drive; any other value clears both checkboxes and
     * selections and returns without touching selectedProvider or the sign-in state.
     */
    final void selectProvider(int provider) {
        CloudProvider cloudProvider;
        // Hide any visible sync progress
        Intent intent = new Intent("SYNC_PROGRESS");
        intent.putExtra("VISIBLE", false);
        getContext().sendBroadcast(intent);
        if (provider == 1) {
            cloudProvider = DropboxCloudService.getInstance(getContext());
            if (this.asDialog) {
                this.googleCheckbox.setVisibility(View.VISIBLE);
                this.dropboxCheckbox.setVisibility(View.GONE);
                this.dropboxButton.setSelected(true);
                this.googleDriveButton.setSelected(false);
            }
        } else if (provider == 2) {
            cloudProvider = GoogleDriveService.getInstance(getContext());
            if (this.asDialog) {
                this.googleCheckbox.setVisibility(View.GONE);
                this.dropboxCheckbox.setVisibility(View.VISIBLE);
                this.dropboxButton.setSelected(false);
                this.googleDriveButton.setSelected(true);
            }
        } else {
            cloudProvider = null;
        }
        if (cloudProvider == null) {
            this.googleCheckbox.setVisibility(View.GONE);
            this.dropboxCheckbox.setVisibility(View.GONE);
            this.googleDriveButton.setSelected(false);
            this.dropboxButton.setSelected(false);
            return;
        }
        // Recorded before authorizing, so that the listener's background step and refresh know
        // which backend to finish.
        this.selectedProvider = provider;
        // Existing cloud connections are dropped and the state reset before authorizing, and
        // CHOOSING_ACCOUNT, which disables the buttons, is set only after authorize returns. Only
        // a RuntimeException is caught; in that case the state stays NOT_SIGNED_IN and a
        // non-cancelable alert is shown.
        try {
            ((AVGWalletApplication) this.activity.getApplication()).getWalletManager().disconnectCloudServices();
            this.activity.setSignInState(SignInState.NOT_SIGNED_IN);
            ((AVGWalletApplication) this.activity.getApplication()).getWalletManager().authorize(cloudProvider, this.activity, this.webView, this.signInListener);
            this.activity.setSignInState(SignInState.CHOOSING_ACCOUNT);
        } catch (RuntimeException e) {
            Log.e("SelectCloudView", "Problems connecting to cloud", e);
            new AlertDialog.Builder(this.activity).setTitle(this.activity.getString(R.string.cloud_sync_syncing, "")).setMessage(R.string.cloud_sync_fail).setNeutralButton(R.string.common_ok_txt, null).setCancelable(false).create().show();
        }
    }

    /**
     * Resets the cloud and starts the system's Google account choice.
     */
    void chooseGoogleAccount() {
        // Disconnecting first means the account chooser starts with no cloud connection, and its
        // result reaches the same signInListener as a provider button.
        GoogleDriveService googleDriveService = GoogleDriveService.getInstance(getContext());
        ((AVGWalletApplication) this.activity.getApplication()).getWalletManager().disconnectCloudServices();
        googleDriveService.chooseAccount(this.activity, this.webView, this.signInListener);
    }

    /**
     * Only the two provider buttons follow the progress flag; this method leaves the skip button
     * enabled.
     */
    public void setProgress(boolean inProgress) {
        this.dropboxButton.setEnabled(!inProgress);
        this.googleDriveButton.setEnabled(!inProgress);
    }

    public void setError(final String message) {
        // Posted through a Handler on the main looper, so it works when called from the background
        // sign-in task.
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CloudSyncView.this.getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
