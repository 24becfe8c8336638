/*
 * Callback that the picture options dialog runs after the shown picture is deleted.
 */
package com.ixvozo.vault.item.edit;

public interface PictureClearListener {
	public void onPictureCleared();
}
