/*
 * Adapter from SyncListener callbacks to activity broadcasts: each callback passes its arguments
 * to one broadcast method on the owning view's activity. The mapping does not follow the names:
 * onTotalChanged sends decrypting progress, onCountChanged sends analysis progress, onEntryAdded
 * sends item description synced, and onEntryRemoved sends item content synced.
 */
package com.ixvozo.vault;

import com.ixvozo.vault.item2.VaultItem;

class SyncTaskListener implements SyncListener {
	final SyncTask task;

	SyncTaskListener(SyncTask task) {
		this.task = task;
	}

	@Override
	public void onSyncStarted() {
		task.owner.getActivity().broadcastSyncStarted();
	}

	@Override
	public void onProgress(int progress, int total) {
		task.owner.getActivity().broadcastConnectingProgress(progress, total);
	}

	@Override
	public void onTotalChanged(int progress, int total) {
		task.owner.getActivity().broadcastDecryptingProgress(progress, total);
	}

	@Override
	public void onCountChanged(int progress, int total) {
		task.owner.getActivity().broadcastAnalysisProgress(progress, total);
	}

	@Override
	public void onEntryAdded(VaultItem entry, int position, int count) {
		task.owner.getActivity().broadcastItemDescriptionSynced(entry, position, count);
	}
	
	@Override
	public void onEntryRemoved(VaultItem entry, int position, int count) {
		task.owner.getActivity().broadcastItemContentSynced(entry, position, count);
	}

	@Override
	public void onSyncFinished() {
		task.owner.getActivity().broadcastSyncFinished();
	}
}
