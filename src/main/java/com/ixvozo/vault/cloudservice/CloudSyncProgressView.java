/*
 * Shows the progress of a cloud sync and lets the user stop it. Each sync callback picks a label
 * for its stage and passes it, with a count and total, to updateProgress, which fills the label,
 * the percentage text and the progress bar. Entry additions and removals share one doubled scale,
 * so additions fill the first half of the bar and removals the second. The stop button tells the
 * wallet manager to stop syncing and then navigates back.
 */
package com.ixvozo.vault.cloudservice;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;
import com.ixvozo.vault.AVGWalletView;
import com.ixvozo.vault.SyncListener;
import com.ixvozo.vault.item2.VaultItem;

public class CloudSyncProgressView extends AVGWalletView implements SyncListener {

    private final TextView progressText;
    private final TextView percentText;
    private final ProgressBar progressBar;
    private final View stopButton;

    public CloudSyncProgressView(AVGWalletActivity activity) {
        super(activity);

        clearActionBarMenu();
        clearMoreMenu();

        setContent(activity.getLayoutInflater().inflate(R.layout.cloud_progress_layout, null));

        progressText = (TextView)findViewById(R.id.cloud_sync_progress_txt);
        percentText = (TextView)findViewById(R.id.cloud_sync_progress_perc_txt);
        progressBar = (ProgressBar)findViewById(R.id.cloud_sync_progress_bar);
        stopButton = findViewById(R.id.stop_sync_btn);
        // Stops the sync before leaving, so no further callbacks update this screen after it has
        // been left.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApplication().getWalletManager().stopSync();
                getActivity().goBack();
            }
        });
    }

    private void updateProgress(String label, int count, int total) {
        progressText.setText(label);
        // A total of zero clears the percentage instead of dividing by it; otherwise integer
        // division rounds down, e.g. count 3 of total 8 gives 300 / 8 = 37, shown as "37%".
        percentText.setText(total == 0 ? null : Integer.toString(count * 100 / total) + "%");
        progressBar.setMax(total);
        progressBar.setProgress(count);
    }

    @Override
    public void onSyncStarted() {
        // A total of zero leaves the percentage blank while connecting.
        updateProgress(getResources().getString(R.string.cloud_sync_connecting), 0, 0);
    }

    @Override
    public void onProgress(int progress, int max) {
        updateProgress(getResources().getString(R.string.cloud_sync_connecting), progress, max);
    }

    @Override
    public void onTotalChanged(int progress, int max) {
        updateProgress(getResources().getString(R.string.cloud_sync_decrypting), progress, max);
    }

    @Override
    public void onCountChanged(int progress, int max) {
        updateProgress(getResources().getString(R.string.cloud_sync_analysis), progress, max);
    }

    @Override
    public void onEntryAdded(VaultItem entry, int progress, int max) {
        // The total is doubled so additions cover only the first half, e.g. progress 4 of max 10
        // shows 4 of 20, "20%".
        updateProgress(getResources().getString(R.string.cloud_sync_syncing, (entry == null || entry.name == null? "" : entry.name)),
                progress, max * 2);
    }

    @Override
    public void onEntryRemoved(VaultItem entry, int progress, int max) {
        // Removals are offset by max into the second half, e.g. progress 4 of max 10 shows 14 of
        // 20, "70%".
        updateProgress(getResources().getString(R.string.cloud_sync_syncing, (entry == null || entry.name == null? "" : entry.name)),
               progress + max, max * 2);
    }

    public void showFailure() {
        // Resets the bar to 0 of 100, so the percentage reads "0%" beside the failure label.
        updateProgress(getResources().getString(R.string.cloud_sync_fail),0,100);

    }

    @Override
    public void onSyncFinished() {
        // clear the title and show the progress as complete
        ((TextView)findViewById(R.id.cloud_sync_title)).setText("");
        // Fills the bar to 100 of 100, so the percentage reads "100%".
        updateProgress("",100,100);
    }

}
