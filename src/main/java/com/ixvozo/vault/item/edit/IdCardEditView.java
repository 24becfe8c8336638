/*
 * Edits an ID card item. The constructor inflates the form, fills it from the card and wires
 * listeners for each side that keep frontBitmap and backBitmap in step with the images shown.
 * getItemDetails copies the form back into the same card object, and saveImages writes the ticked
 * images to the gallery. createImageRemoveDialog decides whether the card's stored image URIs get
 * deleted.
 */
package com.ixvozo.vault.item.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.ImageCallback;
import com.ixvozo.vault.R;
import com.ixvozo.vault.images.AsyncImageLoader;
import com.ixvozo.vault.item2.IdCardItem;
import com.ixvozo.vault.item2.VaultItem;

import java.util.Calendar;

public class IdCardEditView extends BaseItemEditView implements ItemEditor {

	private final EditText firstNameEdit;
	private final EditText lastNameEdit;
	private final EditText idNumberEdit;
	private final EditText descriptionEdit;
	/**
	 * Package-visible so that DateSetListener can write the formatted picked date.
	 */
	final TextView dateView;

	/**
	 * Null until a date is loaded from the card or picked; DateSetListener creates it on first
	 * use.
	 */
	Calendar expiryDate;

	/**
	 * The selectors hold the take and choose buttons shown while a side has no image; the image
	 * listeners hide them once an image arrives.
	 */
	final ViewGroup frontSelector;
	final ViewGroup backSelector;
	/**
	 * Each checkbox is found inside its own container because both use the id save_to_gallery. The
	 * image listeners toggle the parent container's visibility.
	 */
	final CheckBox frontSaveCheckBox;
	final CheckBox backSaveCheckBox;
	final ImageView frontImage;
	final ImageView backImage;

	/**
	 * Bitmaps that getItemDetails saves. The image listeners and pictureChanged set them, and they
	 * become null after the picture is deleted.
	 */
	Bitmap frontBitmap;
	Bitmap backBitmap;
	IdCardItem card;

	public IdCardEditView(final AVGWalletActivity activity, final ItemEditView itemEditView, IdCardItem card) {
		super(activity);
		this.card = card;
		final LayoutInflater inflater = activity.getLayoutInflater();
		inflater.inflate(R.layout.item_edit_id, this);

		firstNameEdit = (EditText) findViewById(R.id.first_name_txt_edit);
		lastNameEdit = (EditText) findViewById(R.id.last_name_txt_edit);
		idNumberEdit = (EditText) findViewById(R.id.id_1_txt_edit);
		dateView = (TextView) findViewById(R.id.date_picker);
		dateView.setOnClickListener(new DateClickListener(this, activity));
		descriptionEdit = (EditText) findViewById(R.id.description_txt_edit);

		frontSelector = (ViewGroup) findViewById(R.id.frontside_selector);
		backSelector = (ViewGroup) findViewById(R.id.backside_selector);
		frontSaveCheckBox = (CheckBox) findViewById(R.id.image_checkbox_1).findViewById(R.id.save_to_gallery);
		backSaveCheckBox = (CheckBox) findViewById(R.id.image_checkbox_2).findViewById(R.id.save_to_gallery);

		// One URI callback per side, shared by that side's camera, gallery, options and edit
		// paths, so every new image for a side reports its URI to the same object.
		final UriCallback frontUriListener = new FrontUriListener(this);
		final UriCallback backUriListener = new BackUriListener(this);

		final ImageCallback frontImageSetListener = new FrontImageSetListener(this, frontUriListener);
		final ImageCallback frontImageSetUncheckListener = new FrontImageSetUncheckListener(this, frontUriListener);

		final ImageCallback backImageSetListener = new BackImageSetListener(this, backUriListener);
		final ImageCallback backImageSetUncheckListener = new BackImageSetUncheckListener(this, backUriListener);

		frontImage = (ImageView) findViewById(R.id.picture_img);
		frontImage.setOnClickListener(new FrontPictureClickListener(this, frontImageSetListener, frontImageSetUncheckListener, frontUriListener, itemEditView));

		// Camera results use the plain listener and show the save checkbox row; gallery results
		// use the uncheck listener and hide it.
		this.frontSelector.findViewById(R.id.image_take).setOnClickListener(new TakeImageClickListener(this, frontImageSetListener));
		this.frontSelector.findViewById(R.id.image_choose).setOnClickListener(new ChooseImageClickListener(this, frontImageSetUncheckListener));

		backImage = (ImageView) findViewById(R.id.picture2_img);
		backImage.setOnClickListener(new BackPictureClickListener(this, backImageSetListener, backImageSetUncheckListener, backUriListener, itemEditView));

		this.backSelector.findViewById(R.id.image_take).setOnClickListener(new TakeBackImageClickListener(this, backImageSetListener));
		this.backSelector.findViewById(R.id.image_choose).setOnClickListener(new ChooseBackImageClickListener(this, backImageSetUncheckListener));

		if (this.card != null) {
			firstNameEdit.setText(this.card.getFirstName());
			lastNameEdit.setText(this.card.getLastName());
			idNumberEdit.setText(this.card.getIdNumber());
			if (this.card.getExpiryDate() != null) {
				expiryDate = this.card.getExpiryDate();
				dateView.setText(this.card.getExpiryDateString());
			}

			descriptionEdit.setText(this.card.getNote());
			Bitmap frontBitmap = this.card.getFrontPicture();
			this.frontBitmap = frontBitmap;
			frontImage.setImageBitmap(frontBitmap);
			// A side without a stored picture shows its selector instead of the image view, so
			// exactly one of the two is visible.
			frontImage.setVisibility(frontBitmap == null ? GONE : View.VISIBLE);
			frontSelector.setVisibility(frontBitmap == null ? VISIBLE : GONE);
			Bitmap backBitmap = this.card.getBackPicture();
			this.backBitmap = backBitmap;
			backImage.setImageBitmap(backBitmap);
			backImage.setVisibility(backBitmap == null ? GONE : View.VISIBLE);
			backSelector.setVisibility(backBitmap == null ? VISIBLE : GONE);
		}
	}

	public IdCardItem getIdCard() {
		return card;
	}

	@Override
	public VaultItem getItemDetails() {
		// Names and ID number are trimmed, while the note is stored as typed. Both bitmaps are
		// wrapped in BitmapDrawables even when they are null.
		this.card.setFirstName(this.firstNameEdit.getText().toString().trim());
		this.card.setLastName(this.lastNameEdit.getText().toString().trim());
		this.card.setIdNumber(this.idNumberEdit.getText().toString().trim());
		this.card.setExpiryDate(this.expiryDate);
		this.card.setNote(this.descriptionEdit.getText().toString());
		this.card.setFrontPicture(new BitmapDrawable(getResources(), frontBitmap));
		this.card.setBackPicture(new BitmapDrawable(getResources(), backBitmap));
		return this.card;
	}

	@Override
	public int validate() {
		// Returns 0 without checking any field.
		return 0;
	}

	@Override
	void pictureChanged(ImageView view, Bitmap bitmap) {
		// Any view other than frontImage counts as the back image.
		if (view == frontImage) {
			frontBitmap = bitmap;
		} else {
			backBitmap = bitmap;
		}
	}

	@Override
	public int getHint() {
		return R.string.description_id;
	}

	@Override
	public AlertDialog createImageRemoveDialog(final AVGWalletActivity activity, final DoneCallback doneCallback) {
		// With no stored front or back URI there is nothing to delete, so no dialog is needed.
		if (this.card.getBackUri() == null && this.card.getFrontUri() == null) {
			return null;
		}
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// The show flag defaults to true. Once the user ticks the dialog checkbox, later calls
		// skip the dialog and reuse the stored keep choice.
		if (preferences.getBoolean("image_remove_dialog_show", true)) {
			final View dialogContent = activity.getLayoutInflater().inflate(R.layout.dialog_file_keep, null);
			TextView summaryView = (TextView) dialogContent.findViewById(R.id.summary);
			summaryView.setText(R.string.image_keep_dialog_summary);
			CheckBox checkBox = (CheckBox) dialogContent.findViewById(R.id.checkbox);
			checkBox.setText(R.string.image_keep_dialog_text);
			final CompoundButton dontShowAgain = (CompoundButton) dialogContent.findViewById(R.id.checkbox);
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.image_keep_dialog_title);
			builder.setIcon(R.drawable.alert);
			builder.setView(dialogContent);
			builder.setPositiveButton(R.string.common_remove_txt, new RemoveImagesConfirmListener(this, preferences, dontShowAgain, doneCallback));
			builder.setNegativeButton(R.string.common_keep_txt, new KeepImagesConfirmListener(this, preferences, dontShowAgain, doneCallback));
			return builder.create();

		} else {
			// A null editor leaves the preferences untouched. The keep flag defaults to false, so
			// with no stored choice the images are deleted. After Keep with the box ticked, show
			// is false and keep is true, so nothing is deleted here. Only the dialog path reaches
			// doneCallback.
			applyImageRemoval(null, preferences.getBoolean("image_remove_dialog_keep", false), true);
			return null;
		}
	}

	/**
	 * Stores the choice first, then deletes. When keepImages is false, both the back and the front
	 * URI are deleted; dontShowAgain only matters when an editor is given.
	 */
	void applyImageRemoval(final SharedPreferences.Editor editor, boolean keepImages, boolean dontShowAgain) {
		if (editor != null) {
			if (dontShowAgain) {
				editor.putBoolean("image_remove_dialog_show", false);
			}
			// Stored on every dialog answer, so an unticked dialog still updates the remembered
			// choice even though the dialog keeps appearing.
			editor.putBoolean("image_remove_dialog_keep", keepImages);
			editor.commit();
		}
		if (!keepImages) {
			deleteImage(this.card.getBackUri());
			deleteImage(this.card.getFrontUri());
		}
	}

	@Override
	public void saveImages() {
		// Takes the bitmap from the image view's drawable, so what is saved is what is displayed.
		// A card named "Passport" produces "Passport_front" and "Passport_back".
		if (this.frontSaveCheckBox.isChecked()) {
			//save front image
			((AVGWalletApplication) ((Activity) getContext()).getApplication()).getWalletManager()
					.saveImageToGallery(((BitmapDrawable) frontImage.getDrawable()).getBitmap(), this.card.name + "_front", this.card.name);
		}

		if (this.backSaveCheckBox.isChecked()) {
			//save back image
			((AVGWalletApplication) ((Activity) getContext()).getApplication()).getWalletManager()
					.saveImageToGallery(((BitmapDrawable) backImage.getDrawable()).getBitmap(), this.card.name + "_back", this.card.name);
		}
	}

	void showPickedImage(final Bitmap bitmap, final Uri imageUri, final ImageView imageView) {
		// With a URI, the image is reloaded from that URI, and the bitmap argument is not shown.
		// The loader gets the larger visible window side as both bounds; a 1080 by 1920 frame
		// gives 1920 by 1920.
		if (imageUri != null) {
			Rect rect = new Rect();
			Window window = activity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			int width = rect.width();
			int height = rect.height();
			int maxDimens = Math.max(width, height);
			// ImageLoadedListener, the loader's callback, makes the view visible.
			AsyncImageLoader imageLoader = new AsyncImageLoader(maxDimens, maxDimens, imageView, new ImageLoadedListener(this, imageView));
			imageLoader.execute(imageUri);
		} else {
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
		}
	}
}
