/*
 * Background job for one sync. onPreExecute broadcasts that progress is visible, and
 * doInBackground runs the wallet sync with a listener that forwards events as broadcasts. On any
 * exception it tracks the failure with the cloud service name, cleans the items, deletes files
 * under the temp cache folder and returns false. On finish or cancel it hides progress, clears the
 * static syncTask, and on failure or cancel shows the error icon and broadcasts the cancellation.
 */
package com.ixvozo.vault;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

class SyncTask extends AsyncTask<Void, Void, Boolean> {
	final AVGWalletView owner;

	SyncTask(AVGWalletView owner) {
		this.owner = owner;
	}
	
	@Override
	protected Boolean doInBackground(Void... voids) {
		try {
			owner.getApplication().getWalletManager().sync(new SyncTaskListener(this));
		} catch (Exception e) {
			// -1 makes logEventWithValue send no value; the cloud service name is upper-cased as
			// the label.
			owner.logEventWithValue(R.string.GA_ACTION_E_CLOUDSYNCFAIL, owner
					.getApplication().getWalletManager()
					.getCloudServiceType().toString().toUpperCase(), -1);
			owner.getApplication().getWalletManager().cleanItems();
			Log.e("AVGWalletView", "Problems while synchronizing", e);
			AVGWalletView.deleteRecursively(new File(owner.getApplication().getCacheDir().getAbsolutePath() + "/temp"));
			return false;
		}
		return true;
	}

	@Override
	protected void onPreExecute() {
		owner.setSyncProgressVisible(true);
	}

	@Override
	protected void onCancelled() {
		owner.setSyncProgressVisible(false);
		owner.setSyncErrorVisible(true);

		AVGWalletView.syncTask = null;
		owner.getActivity().broadcastSyncCancelled();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onSyncResult(result);
	}

	protected void onSyncResult(Boolean success) {
		owner.setSyncProgressVisible(false);
		owner.setSyncErrorVisible(!success);

		AVGWalletView.syncTask = null;
		if (!success) {
			owner.getActivity().broadcastSyncCancelled();
		}
	}
}
