/*
 * Callbacks from a BoardView for clicks or selections on empty cells or items, and for moved
 * items.
 */
package com.ixvozo.vault.main;

import com.ixvozo.vault.item2.VaultItem;

public interface BoardListener {
	public void onCellClicked(int screen, int column, int row);
	public void onCellSelected(int screen, int column, int row);
	public void onItemClicked(VaultItem item);
	public void onItemSelected(VaultItem item);
	public void onItemMoved(VaultItem item);
}
