/*
 * Shows a CloudSyncProgressView and forwards cloud sync broadcasts to it. Each action registered
 * through registerIntentHandler maps to one view call, and integer extras default to 0. Item
 * events rebuild a VaultItem from string extras before passing it on. A cancelled sync shows the
 * failure and closes the screen; a finished sync shows a success toast and leaves the screen open.
 */
package com.ixvozo.vault.cloudservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.IntentHandler;
import com.ixvozo.vault.R;
import com.ixvozo.vault.item2.VaultItem;

public class SyncActivity extends AVGWalletActivity {
    CloudSyncProgressView progressView;

    @Override
    public void finishScreen() {
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.progressView = new CloudSyncProgressView(this);
        setContentView(this.progressView);
        // The view is started right away, so progress shows before the first broadcast arrives.
        this.progressView.onSyncStarted();
        registerIntentHandler("CLOUD_SYNC_STARTED", new IntentHandler() {
            @Override
            public void handleIntent(Context context, Intent intent) {
                SyncActivity.this.progressView.setSyncProgressVisible(true);
                // A new start shows the progress area again and restarts the view's sync display.
                SyncActivity.this.progressView.onSyncStarted();
            }
        });
        registerIntentHandler("CLOUD_SYNC_CONNECTING_PROGRESS", new IntentHandler() {
            @Override
            public void handleIntent(Context context, Intent intent) {
                SyncActivity.this.progressView.onProgress(intent.getIntExtra("CLOUD_SYNC_DECRYPTING_PROGRESS", 0), intent.getIntExtra("CLOUD_SYNC_CONNECTING_PROGRESS_MAX", 0));
            }
        });
        registerIntentHandler("CLOUD_SYNC_DECRYPTING_PROGRESS", new IntentHandler() {
            @Override
            public void handleIntent(Context context, Intent intent) {
                // The decrypted count and the to-decrypt count go to onTotalChanged, in that
                // order.
                SyncActivity.this.progressView.onTotalChanged(intent.getIntExtra("CLOUD_SYNC_DECRYPTING_PROGRESS_ITEMS_DECRYPTED", 0), intent.getIntExtra("CLOUD_SYNC_DECRYPTING_PROGRESS_ITEMS_TO_DECRYPT", 0));
            }
        });
        registerIntentHandler("CLOUD_SYNC_ANALYSIS_PROGRESS", new IntentHandler() {
            @Override
            public void handleIntent(Context context, Intent intent) {
                // Analysis counts go to onCountChanged, with the analyzed count first.
                SyncActivity.this.progressView.onCountChanged(intent.getIntExtra("CLOUD_SYNC_ANALYSIS_PROGRESS_ITEMS_ANALIZED", 0), intent.getIntExtra("CLOUD_SYNC_ANALYSIS_PROGRESS_ITEMS_TO_ANALYZE", 0));
            }
        });
        registerIntentHandler("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED", new IntentHandler() {
            @Override
            public void handleIntent(Context context, Intent intent) {
                // Only id, name and lookupKey (from the file-name extra) are filled;
                // getStringExtra leaves any missing one null.
                VaultItem vaultItem = new VaultItem();
                vaultItem.itemId = intent.getStringExtra("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED_ITEM_ID");
                vaultItem.lookupKey = intent.getStringExtra("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED_ITEM_FILE_NAME");
                vaultItem.name = intent.getStringExtra("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED_ITEM_NAME");
                SyncActivity.this.progressView.onEntryAdded(vaultItem, intent.getIntExtra("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED_ITEMS_SYNCED", 0), intent.getIntExtra("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED_ITEMS_TO_SYNC", 0));
            }
        });
        registerIntentHandler("CLOUD_SYNC_ITEM_CONTENT_SYNCED", new IntentHandler() {
            @Override
            public void handleIntent(Context context, Intent intent) {
                // Content events build the item the same way but go to onEntryRemoved, with the
                // synced and to-sync counts.
                VaultItem vaultItem = new VaultItem();
                vaultItem.itemId = intent.getStringExtra("CLOUD_SYNC_ITEM_CONTENT_SYNCED_ITEM_ID");
                vaultItem.name = intent.getStringExtra("CLOUD_SYNC_ITEM_CONTENT_SYNCED_ITEM_NAME");
                vaultItem.lookupKey = intent.getStringExtra("CLOUD_SYNC_ITEM_CONTENT_SYNCED_ITEM_FILE_NAME");
                SyncActivity.this.progressView.onEntryRemoved(vaultItem, intent.getIntExtra("CLOUD_SYNC_ITEM_CONTENT_SYNCED_ITEMS_SYNCED", 0), intent.getIntExtra("CLOUD_SYNC_ITEM_CONTENT_SYNCED_ITEMS_TO_SYNC", 0));
            }
        });
        registerIntentHandler("CLOUD_SYNC_CANCELLED", new IntentHandler() {
            @Override
            public void handleIntent(Context context, Intent intent) {
                // Progress is hidden and the error and failure are shown before finish is called.
                SyncActivity.this.progressView.setSyncProgressVisible(false);
                SyncActivity.this.progressView.setSyncErrorVisible(true);
                SyncActivity.this.progressView.showFailure();
                SyncActivity.this.finish();
            }
        });
        registerIntentHandler("CLOUD_SYNC_FINISHED", new IntentHandler() {
            @Override
            public void handleIntent(Context context, Intent intent) {
                // Unlike cancellation, success does not finish the activity.
                SyncActivity.this.progressView.setSyncProgressVisible(false);
                Toast.makeText(SyncActivity.this, R.string.cloud_sync_success, Toast.LENGTH_SHORT).show();
                SyncActivity.this.progressView.onSyncFinished();
            }
        });
    }

    @Override
    protected void onCancel() {
        // Cancelling goes through finishScreen, which finishes the activity.
        finishScreen();
    }
}
