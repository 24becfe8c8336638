/*
 * Base view for item editors that keeps the hosting activity. It shows the four-entry picture
 * options dialog, whose entry order matches the indices PictureOptionsClickListener switches on.
 * It also deletes stored images by file path or content URI. Subclasses override pictureChanged to
 * keep track of the bitmap shown.
 */
package com.ixvozo.vault.item.edit;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.ImageCallback;
import com.ixvozo.vault.R;

import java.io.File;

public class BaseItemEditView extends FrameLayout {
	AVGWalletActivity activity;

	public BaseItemEditView(AVGWalletActivity context) {
		super(context);
		this.activity = context;
	}

	protected void showPictureOptions(ImageView imageView, View selectorView, ItemEditView itemEditView, CheckBox checkBox, ImageCallback callback, ImageCallback uncheckListener, UriCallback uriListener, PictureClearListener clearListener) {
		String[] strings = new String[]{
				getResources().getString(R.string.add_picture_edit),
				getResources().getString(R.string.add_picture_take_new),
				getResources().getString(R.string.add_picture_choose_other),
				getResources().getString(R.string.add_picture_delete)
		};
		// Index 0 is edit, 1 is take new, 2 is choose other and 3 is delete. The same imageView
		// and uriListener feed both the dialog listener and the PictureSelectedListener used after
		// an edit.
		new AlertDialog.Builder(getContext()).setTitle(R.string.change_picture).setItems(strings, new PictureOptionsClickListener(this, imageView, new PictureSelectedListener(this, imageView, itemEditView, uriListener), callback, uncheckListener, clearListener, itemEditView, checkBox, selectorView)).setCancelable(true).create().show();
	}

	/**
	 * Called when the picture options edit (bitmap) or delete (null) the picture of view, so that
	 * the editor saves what is shown.
	 */
	void pictureChanged(ImageView view, Bitmap bitmap) {
	}

	protected void deleteImage(String uriString) {
		if (!TextUtils.isEmpty(uriString)) {
			if (uriString.startsWith("file://") || uriString.startsWith("/")) {
				new File(Uri.parse(uriString).getPath()).delete();
			} else {
				try {
					Uri uri = Uri.parse(uriString);
					ContentResolver resolver = getContext().getContentResolver();
					// Looks up the backing files in the DATA column and deletes each one, then
					// removes the row itself with resolver.delete.
					Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
					if (cursor != null) {
						try {
							while (cursor.moveToNext()) {
								String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
								new File(fileName).delete();
							}
						} finally {
							cursor.close();
						}
					}
					resolver.delete(uri, null, null);
				} catch (Exception ex) {
					// Any failure is only recorded as a preference flag; the file may remain and
					// the caller is not told.
					final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext());
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("IMAGE_COULD_NOT_BE_DELETED_FROM_GALLERY", true);
					editor.commit();
				}

			}
		}
	}
}
