/*
 * Callbacks for one sync run: start, several progress counters, items added and removed, and
 * finish. SyncTaskListener turns each callback into an activity broadcast.
 */
package com.ixvozo.vault;

import com.ixvozo.vault.item2.VaultItem;

public interface SyncListener {
	void onSyncStarted();
	
	void onProgress(int progress, int total);
	
	void onEntryAdded(VaultItem entry, int index, int total);
	
	void onSyncFinished();

	void onEntryRemoved(VaultItem item, int index, int total);

	void onTotalChanged(int progress, int total);

	void onCountChanged(int progress, int total);
}
