package com.ixvozo.vault.item.edit;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;
import com.ixvozo.vault.item2.OtherItem;
import com.ixvozo.vault.item2.VaultItem;

/**
 * Editor of a file item: shows where the picked file came from and edits its note. The file's
 * bytes, read when it was picked, are encrypted into the vault when the item is saved.
 */
public class OtherEditor extends FrameLayout implements ItemEditor {
	private final OtherItem item;
	private final EditText noteEdit;

	public OtherEditor(AVGWalletActivity activity, OtherItem item) {
		super(activity);
		this.item = item;
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView pathView = new TextView(activity);
		pathView.setText(item.getFilePath());
		layout.addView(pathView);
		// The file item viewer opens this editor with the note focused (R.id.note).
		noteEdit = new EditText(activity);
		noteEdit.setId(R.id.note);
		noteEdit.setHint(R.string.notes_hint);
		noteEdit.setText(item.getDescriptionText());
		layout.addView(noteEdit);
		addView(layout);
	}

	@Override
	public VaultItem getItemDetails() {
		item.setDescription(noteEdit.getText().toString());
		return item;
	}

	@Override
	public void saveImages() {
		// A file item has no pictures.
	}

	@Override
	public int validate() {
		return 0;
	}

	@Override
	public int getHint() {
		return R.string.description_other_item;
	}

	@Override
	public AlertDialog createImageRemoveDialog(AVGWalletActivity activity, DoneCallback doneCallback) {
		return null;
	}
}
