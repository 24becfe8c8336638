package com.ixvozo.vault.popup;

/**
 * Interface for menu item click
 */
public interface OnItemClickListener {
	/**
	 * position is the tapped row, itemId the id of its menu item.
	 */
	void onItemClick(ItemView itemView, int position, int itemId);
}
