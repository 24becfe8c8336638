/*
 * Carries out the picture options choice by index. Index 0 edits the shown picture through a
 * temporary file, 1 and 2 fetch a new picture from camera or gallery, and 3 removes the picture
 * from the view and from the owner's bitmap state.
 */
package com.ixvozo.vault.item.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.ixvozo.vault.ImageCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

class PictureOptionsClickListener implements DialogInterface.OnClickListener {
	final BaseItemEditView owner;
	final ImageView imageView;
	final ImageCallback pictureSelectedListener;
	final ImageCallback cameraCallback;
	final ImageCallback galleryCallback;
	final PictureClearListener clearListener;
	final ItemEditView itemEditView;
	final CheckBox checkBox;
	final View selectorView;

	PictureOptionsClickListener(BaseItemEditView owner, ImageView imageView, ImageCallback pictureSelectedListener, ImageCallback cameraCallback, ImageCallback galleryCallback, PictureClearListener clearListener, ItemEditView itemEditView, CheckBox checkBox, View selectorView) {
		this.owner = owner;
		this.imageView = imageView;
		this.pictureSelectedListener = pictureSelectedListener;
		this.cameraCallback = cameraCallback;
		this.galleryCallback = galleryCallback;
		this.clearListener = clearListener;
		this.itemEditView = itemEditView;
		this.checkBox = checkBox;
		this.selectorView = selectorView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				try {
					// The current picture is written as JPEG at quality 90 to the app-private file
					// tmp_picture, and that name is passed to cropImage. The result goes to
					// PictureSelectedListener.
					OutputStream outputStream = owner.getContext().openFileOutput("tmp_picture", Context.MODE_PRIVATE);
					// The cast expects the view to hold a BitmapDrawable, which is what
					// setImageBitmap gives.
					Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
					outputStream.close();
					owner.activity.cropImage("tmp_picture", pictureSelectedListener, 0);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case 1:
				owner.activity.takePhoto(cameraCallback);
				break;

			case 2:
				owner.activity.pickImageFromGallery(galleryCallback);
				break;

			case 3:
				// Delete clears only the view and the owner's bitmap; the stored URI is neither
				// reported nor changed here.
				imageView.setImageBitmap(null);
				owner.pictureChanged(imageView, null);
				// A clear listener takes precedence; the thumbnail is reset only when no clear
				// listener was given.
				if (clearListener != null) {
					clearListener.onPictureCleared();
				} else if (itemEditView != null) {
					itemEditView.setThumbnail(null);
				}
				((View) checkBox.getParent()).setVisibility(View.GONE);
				checkBox.setChecked(false);
				// With no selector to fall back to, the hosting activity is finished.
				if (selectorView != null) {
					selectorView.setVisibility(View.VISIBLE);
				} else {
					owner.activity.finish();
				}

				break;
		}

	}
}
