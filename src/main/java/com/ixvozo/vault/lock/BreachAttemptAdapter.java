package com.ixvozo.vault.lock;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.List;

/**
 * Rows of the break-in log: date and location, with the picture as a thumbnail on the left.
 */
public class BreachAttemptAdapter extends BaseAdapter {
	private final Context context;
	private List<BreachAttempt> attempts;

	public BreachAttemptAdapter(Context context) {
		this.context = context;
	}

	public void setAttempts(List<BreachAttempt> attempts) {
		this.attempts = attempts;
		notifyDataSetChanged();
	}

	public BreachAttempt getAttempt(int position) {
		return attempts.get(position);
	}

	@Override
	public int getCount() {
		return attempts == null ? 0 : attempts.size();
	}

	@Override
	public Object getItem(int position) {
		return getAttempt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BreachAttempt attempt = getAttempt(position);
		TextView row = new TextView(context);
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		row.setMinHeight(size);
		row.setCompoundDrawablePadding(size / 4);
		row.setText(DateFormat.getDateTimeInstance().format(attempt.date)
				+ (attempt.location == null ? "" : "\n" + attempt.location));
		if (attempt.picture != null) {
			BitmapDrawable thumbnail = new BitmapDrawable(context.getResources(), attempt.picture);
			thumbnail.setBounds(0, 0, size, size);
			row.setCompoundDrawables(thumbnail, null, null, null);
		}
		return row;
	}
}
