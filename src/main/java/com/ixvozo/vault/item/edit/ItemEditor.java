/*
 * Operations an item editor such as IdCardEditView provides: reading back the item, saving images,
 * validation, a hint string id and the image remove dialog.
 */
package com.ixvozo.vault.item.edit;

import android.app.AlertDialog;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.item2.VaultItem;

public interface ItemEditor {
	public VaultItem getItemDetails();
	public void saveImages();
	public int validate();
	public int getHint();
	public AlertDialog createImageRemoveDialog(AVGWalletActivity activity, DoneCallback doneCallback);
}
