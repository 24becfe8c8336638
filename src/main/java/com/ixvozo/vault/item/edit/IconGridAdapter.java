/*
 * Feeds a GridView with drawable resource ids, showing each as an image in a recycled
 * icon_list_item row; IconPickerView fills it through setIcons and reads the chosen id back
 * through iconResourceAt.
 */
package com.ixvozo.vault.item.edit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;

import java.util.List;

public class IconGridAdapter extends BaseAdapter {
	private final AVGWalletActivity activity;
	private List<Integer> icons;
	
	public IconGridAdapter(AVGWalletActivity activity) {
		this.activity = activity;
	}
	
	public void setIcons(List<Integer> icons) {
		this.icons = icons;
	}
	
	@Override
	public int getCount() {
		// A null list reads as an empty grid, so the adapter can be attached before setIcons is
		// called.
		return icons == null ? 0 : icons.size();
	}
	
	public int iconResourceAt(int index) {
		return (Integer) getItem(index);
	}

	@Override
	public Object getItem(int index) {
		return icons.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.icon_list_item, null);
		}
		// Recycled rows are rebound on every call, so a reused view shows the icon for its new
		// position.
		ImageView img = (ImageView) convertView.findViewById(R.id.icon_img);
		img.setImageResource(iconResourceAt(index));
		return convertView;
	}

}
