package com.ixvozo.vault.popup;

import android.graphics.drawable.Drawable;

/**
 * A single menu item representing a content that can be added to the popup dialog.
 */
public class MenuItem {
	/**
	 * -1 marks an item with no id; the no-argument constructor also passes -1.
	 */
	private int itemId = -1;
	/**
	 * Never assigned in this class, so isSelected() always returns false.
	 */
	private boolean selected;
	private Drawable icon;
	private String title;
	private String subtitle;

	public MenuItem(int itemId, String title, String subtitle) {
		// The three-argument form leaves the icon null.
		this(itemId, title, subtitle, null);
	}

	public MenuItem() {
		this(-1, null, null, null);
	}

	public MenuItem(int itemId, String title, String subtitle, Drawable icon) {
		this.title = title;
		this.subtitle = subtitle;
		this.icon = icon;
		this.itemId = itemId;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public Drawable getIcon() {
		return this.icon;
	}

	public int getItemId() {
		return itemId;
	}

	/**
	 * Return true if this menu item is selected
	 */
	public boolean isSelected() {
		return selected;
	}
}
