/*
 * Mutable holder for two vault items; both fields are public and can be reassigned.
 */
package com.ixvozo.vault;

import com.ixvozo.vault.item2.VaultItem;

class EntryPair {
	public VaultItem first;
	public VaultItem second;
	
	public EntryPair(VaultItem first, VaultItem second) {
		this.first = first;
		this.second = second;
	}
}
