/*
 * Click handler for the break-in attempts list: it maps the clicked position to its attempt
 * through the adapter and opens the picture dialog only when that attempt has a picture; other
 * rows ignore the tap.
 */
package com.ixvozo.vault;

import android.view.View;
import android.widget.AdapterView;

import com.ixvozo.vault.lock.BreachAttempt;
import com.ixvozo.vault.lock.BreachAttemptAdapter;

class BreachItemClickListener implements AdapterView.OnItemClickListener {
	final AVGWalletView owner;
	final BreachAttemptAdapter adapter;

	BreachItemClickListener(AVGWalletView owner,
			BreachAttemptAdapter adapter) {
		this.owner = owner;
		this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		BreachAttempt item = adapter.getAttempt(position);
		if(item.picture != null) {
			owner.showBreachAttemptImage(item);
		}
	}
}
