package com.ixvozo.vault;

/**
 * Menu entry whose text is its numeric value.
 */
class MenuOption {
	final AVGWalletActivity activity;
	public final int value;
	public final int extra;
	
	public MenuOption(AVGWalletActivity activity, int value, Integer extra) {
		this.activity = activity;
		this.value = value;
		// A null extra throws here when it is unboxed.
		this.extra = extra;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
