package com.ixvozo.vault;

/**
 * Menu entry: the string id of its text and the drawable id of its icon.
 */
class MenuOption {
	final AVGWalletActivity activity;
	public final int textId;
	public final int iconId;
	
	public MenuOption(AVGWalletActivity activity, int textId, Integer iconId) {
		this.activity = activity;
		this.textId = textId;
		// A null icon id throws here when it is unboxed.
		this.iconId = iconId;
	}

	@Override
	public String toString() {
		return String.valueOf(textId);
	}
}
