/*
 * Callback signalled once an image keep or remove choice has been applied.
 */
package com.ixvozo.vault.item.edit;

public interface DoneCallback {
	public void onDone();
}
