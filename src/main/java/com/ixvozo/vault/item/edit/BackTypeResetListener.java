/*
 * Runs after the back picture is deleted: if the card's icon type is custom, it asks the item edit
 * view to apply ItemType.vault_credit2 as the image source.
 */
package com.ixvozo.vault.item.edit;

import com.ixvozo.vault.item2.ItemType;

class BackTypeResetListener implements PictureClearListener {
	final BackPictureClickListener listener;

	BackTypeResetListener(BackPictureClickListener backPictureClickListener) {
		listener = backPictureClickListener;
	}

	@Override
	public void onPictureCleared() {
		if (listener.owner.card.getIconType() == ItemType.custom) {
			listener.itemEditView.applyImageSource(ItemType.vault_credit2);
		}
	}
}
