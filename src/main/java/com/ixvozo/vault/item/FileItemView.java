/*
 * Shows an item that holds an attached file: its note, a button that opens the file in another app
 * after a confirmation, and a row about the original file on the device. Opening turns the item's
 * data into a share Uri through MediaFileUtils, guesses a MIME type from the extension and sends
 * an ACTION_VIEW chooser that grants read access. The delete row appears only for items owned by
 * this device. While the original's path is non-empty, tapping that row opens a remove dialog that
 * deletes the file and clears the stored path.
 */
package com.ixvozo.vault.item;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;
import com.ixvozo.vault.item2.OtherItem;
import com.ixvozo.vault.media.MediaFileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

public class FileItemView extends FrameLayout {
	OtherItem otherItem;
	private final TextView noteText;
	private final View openFileButton;
	final TextView deleteText;

	public FileItemView(final AVGWalletActivity activity,
			final ItemView listener, final OtherItem otherItem) {
		super(activity);
		this.otherItem = otherItem;
		activity.getLayoutInflater().inflate(R.layout.item_file, this);

		noteText = (TextView) findViewById(R.id.note);
		// getDescriptionText is called without a null check. An empty note shows a placeholder
		// string parsed as HTML. Only in that case does tapping the note start an edit, passing
		// "param_focus_note" to editItem.
		if (this.otherItem.getDescriptionText().length() > 0) {
			noteText.setText(this.otherItem.getDescriptionText());
		} else {
			noteText.setText(
					Html.fromHtml(getResources().getString(
							R.string.item_file_no_note)),
					TextView.BufferType.SPANNABLE);
			noteText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.prepareItemEdit();
					// Reads FileItemView.this.otherItem at click time, so an item set later
					// through setOtherItem is the one edited.
					activity.editItem(FileItemView.this.otherItem,
							"param_focus_note");
				}
			});
		}
		openFileButton = findViewById(R.id.open_file_btn);
		// The confirmation dialog is built once here and shown again on each tap of the open
		// button. Only its positive button calls openFile; cancel just dismisses it.
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setTitle(R.string.attention);
		ad.setMessage(R.string.open_file_prompt);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setNegativeButton(R.string.common_cancel_txt, null);
		ad.setPositiveButton(R.string.common_open_txt,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						openFile();
					}
				});
		ad.setCancelable(true);
		ad.create();

		openFileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ad.show();
			}
		});

		deleteText = (TextView) findViewById(R.id.delete);
		refreshDeleteState();

	}

	public OtherItem getOtherItem() {
		return otherItem;
	}

	final void openFile() {
		// With no item or no data there is nothing to share, so the tap silently does nothing.
		if (otherItem == null || otherItem.getData() == null) {
			return;
		}

		// Kept encrypted in the cache; the FileProvider decrypts it while the viewer reads it.
		Uri openUri;
		try {
			openUri = MediaFileUtils.createShareUri(getActivity(), otherItem.getData(),
					otherItem.name, otherItem.extension);
		} catch (IOException e) {
			// If the share Uri cannot be made, the failure is only logged and the user gets no
			// feedback.
			Log.e("OtherItemView", "Can't create file from item " + otherItem,
					e);
			return;
		}

		// The type is guessed from a file name, so a fixed base name is joined with the extension
		// and only the extension decides. For example, "png" gives "other.png", which maps to
		// image/png. An unknown extension gives null, and the intent then carries no type.
		String type = URLConnection.guessContentTypeFromName("other."
				+ otherItem.extension);

		Intent openIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(
				openUri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			// The chooser lets the user pick the viewer, and any result returns to the activity
			// under request code 11111. If no app handles the intent, the exception is swallowed.
			getActivity()
					.startActivityForResult(
							Intent.createChooser(
									openIntent,
									getResources().getText(
											R.string.item_file_open)),
							11111);
		} catch (ActivityNotFoundException e) {
			// No application can handle this request,
		}
	}

	final AVGWalletActivity getActivity() {
		// The cast holds because the constructor passes the activity to super as this view's
		// context.
		return (AVGWalletActivity) getContext();
	}

	public void showRemoveDialog() {
		// Reuses the dialog_file_keep layout with its checkbox hidden and its summary text
		// replaced. Remove deletes the original and shows a toast with the outcome; on success the
		// row switches to the removed text. Keep does nothing.
		LayoutInflater inflater = ((Activity) getContext())
				.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_file_keep, null);
		layout.findViewById(R.id.checkbox).setVisibility(View.GONE);
		((TextView) layout.findViewById(R.id.summary))
				.setText(R.string.file_keep_dialog_remove);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.file_keep_dialog_title);
		b.setIcon(R.drawable.alert);
		b.setView(layout);
		b.setPositiveButton(R.string.common_remove_txt,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean removed = deleteOriginalFile();
						Toast.makeText(
								getActivity(),
								removed ? R.string.file_keep_dialog_removed
										: R.string.file_keep_dialog_problem,
								Toast.LENGTH_LONG).show();
						if (removed) {
							deleteText
									.setText(R.string.item_file_original_removed);
						}
					}
				});
		b.setNegativeButton(R.string.common_keep_txt,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		b.show();
	}

	final boolean deleteOriginalFile() {
		// Returns false when there is no item, the path is empty, the path is not a regular file
		// (missing or a directory), or the delete fails. Only a successful delete clears the
		// stored path.
		if (otherItem == null || otherItem.getFilePath().length() == 0) {
			return false;
		}

		Log.e("Removing", otherItem.getFilePath());
		File file = new File(otherItem.getFilePath());

		if (file.isFile()) {
			if (file.delete()) {
				Log.e("Deleted", file.getAbsolutePath());
				otherItem.setFilePath(null);
				return true;
			}
			Log.e("Not deleted", file.getAbsolutePath());
		} else {
			Log.e("Not found", file.getAbsolutePath());
		}

		return false;
	}

	public void refreshDeleteState() {
		// There are three states. A row not owned by this device is hidden. An owned row with a
		// path shows link text, and tapping it opens the remove dialog. An owned row with an empty
		// path shows the removed text.
		if (otherItem.isOwnedByThisDevice()) {
			deleteText.setVisibility(View.VISIBLE);
			if (otherItem.getFilePath().length() > 0) {
				deleteText
						.setText(Html
								.fromHtml(
										getResources().getString(
												R.string.item_file_original_exists)),
								TextView.BufferType.SPANNABLE);
				deleteText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showRemoveDialog();
					}
				});
			} else {
				deleteText.setText(R.string.item_file_original_removed);
			}
		} else {
			deleteText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only the field changes; the note text set in the constructor stays. Later calls to openFile,
	 * deleteOriginalFile and refreshDeleteState use the new item.
	 */
	public void setOtherItem(OtherItem otherItem){
		this.otherItem = otherItem;
	}

}
