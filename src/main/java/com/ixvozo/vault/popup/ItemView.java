package com.ixvozo.vault.popup;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvozo.vault.R;

/**
 * Bubble popup listing menu items (title, subtitle, icon) below an anchor view.
 */
public class ItemView extends PopupDialog {

	private final LinearLayout list;
	private OnItemClickListener itemClickListener;

	public ItemView(Context context) {
		super(context);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundResource(R.drawable.bubble);
		setContentView(list);
	}

	/**
	 * Adds a row; a tap on it reports its position and the item's id.
	 */
	public void addMenuItem(final MenuItem item) {
		// The position is the number of rows before this one, so the first row reports 0. It is
		// fixed when the row is added.
		final int position = list.getChildCount();
		TextView row = new TextView(context);
		row.setText(item.getSubtitle() == null ? item.getTitle() : item.getTitle() + "\n" + item.getSubtitle());
		row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so setting it later also applies to rows
				// already added. A tap with no listener does nothing.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(ItemView.this, position, item.getItemId());
				}
			}
		});
		list.addView(row);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDoneListener(final OnDoneListener listener) {
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// onDone runs on every dismissal, whether or not an item was tapped.
				listener.onDone();
			}
		});
	}

	public void show(View anchor) {
		// The base show runs before the window is placed under the anchor.
		show();
		popupWindow.showAsDropDown(anchor);
	}
}
