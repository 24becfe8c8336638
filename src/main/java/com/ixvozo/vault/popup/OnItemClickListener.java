package com.ixvozo.vault.popup;

/**
 * Interface for menu item click
 */
public interface OnItemClickListener {
	/**
	 * position and index are passed through unchanged; their meaning is up to the caller.
	 */
	void onItemClick(ItemView itemView, int position, int index);
}
