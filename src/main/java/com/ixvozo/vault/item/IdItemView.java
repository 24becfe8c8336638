/*
 * Displays one ID card record as an Android view. It inflates a layout and fills it with the
 * record's first name, last name, ID number, expiry date, note, and front and back pictures. Rows
 * with empty text are hidden together with their separators, and a picture view is hidden when it
 * has no bitmap. Each text row gets a long-click handler that passes a localized label, the row's
 * value and the pressed view to the supplied listener's enterCopyMode. The record is held in a
 * field that is read during construction, when a handler fires, and by getIdItem.
 */
package com.ixvozo.vault.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;

/**
 * Acts as the root into which R.layout.item_id is inflated, so every findViewById below searches
 * that inflated content.
 */
public class IdItemView extends FrameLayout {

	/**
	 * Views are looked up once in the constructor and are final, so they must be assigned there
	 * before any use.
	 */
	private final TextView firstNameText;
	private final TextView lastNameText;
	private final TextView id1Text;
	private final TextView expiryDateText;
	private final TextView descriptionText;
	private final ImageView pictureImage;
	private final ImageView picture2Image;

	/**
	 * This field is package-visible and not final, so the long-click handlers read whatever record
	 * it holds at click time.
	 */
	com.ixvozo.vault.item2.IdCardItem idItem;

	/**
	 * Creates a new ID card item view.
	 * 
	 * @param context
	 *            parent activity
	 * @param listener
	 *            item view that provides the copy mode
	 * @param idItem
	 *            item to show
	 */
	public IdItemView(AVGWalletActivity context, final ItemView listener, com.ixvozo.vault.item2.IdCardItem idItem) {
		super(context);
		this.idItem = idItem;
		// Inflation must come before the findViewById calls, because until then the views are not
		// children of this layout.
		context.getLayoutInflater().inflate(R.layout.item_id, this);

		// get UI elements
		firstNameText = (TextView) findViewById(R.id.first_name_txt);
		lastNameText = (TextView) findViewById(R.id.last_name_txt);
		id1Text = (TextView) findViewById(R.id.id_1_txt);
		expiryDateText = (TextView) findViewById(R.id.expiry_date_txt);
		descriptionText = (TextView) findViewById(R.id.description_txt);
		pictureImage = (ImageView) findViewById(R.id.picture_img);
		picture2Image = (ImageView) findViewById(R.id.picture2_img);

		// TextUtils.isEmpty treats both null and zero-length strings as empty, so a missing field
		// and a blank field both hide their row.
		boolean emptyFirstName = TextUtils.isEmpty(this.idItem.getFirstName());
		boolean emptyLastName = TextUtils.isEmpty(this.idItem.getLastName());
		boolean emptyId = TextUtils.isEmpty(this.idItem.getIdNumber());
		boolean emptyExpiry = TextUtils.isEmpty(this.idItem.getExpiryDateString());
		boolean emptyNote = TextUtils.isEmpty(this.idItem.getNote());

		// hide empty fields and separators
		findViewById(R.id.id_item_first_name).setVisibility(emptyFirstName ? View.GONE : View.VISIBLE);
		findViewById(R.id.sep_first_name).setVisibility(emptyFirstName ? View.GONE : View.VISIBLE);
		findViewById(R.id.id_item_last_name).setVisibility(emptyLastName ? View.GONE : View.VISIBLE);
		findViewById(R.id.sep_last_name).setVisibility(emptyLastName ? View.GONE : View.VISIBLE);
		findViewById(R.id.id_item_id_1).setVisibility(emptyId ? View.GONE : View.VISIBLE);
		findViewById(R.id.sep_id_1).setVisibility(emptyId ? View.GONE : View.VISIBLE);
		findViewById(R.id.id_item_id_2).setVisibility(emptyExpiry ? View.GONE : View.VISIBLE);
		findViewById(R.id.sep_id_2).setVisibility(emptyExpiry ? View.GONE : View.VISIBLE);
		findViewById(R.id.id_item_description).setVisibility(emptyNote ? View.GONE : View.VISIBLE);
		findViewById(R.id.sep_bottom).setVisibility(emptyNote ? View.GONE : View.VISIBLE);

		// show values
		if (this.idItem != null) {
			firstNameText.setText(this.idItem.getFirstName());
			lastNameText.setText(this.idItem.getLastName());
			id1Text.setText(this.idItem.getIdNumber());
			expiryDateText.setText(this.idItem.getExpiryDateString());
			descriptionText.setText(this.idItem.getNote());
			pictureImage.setImageBitmap(this.idItem.getFrontPicture());
			picture2Image.setImageBitmap(this.idItem.getBackPicture());
			pictureImage.setVisibility(this.idItem.getFrontPicture() == null ? View.GONE : View.VISIBLE);
			picture2Image.setVisibility(this.idItem.getBackPicture() == null ? View.GONE : View.VISIBLE);
		}

		// register long clicks on all the layouts
		findViewById(R.id.id_item_first_name).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				listener.enterCopyMode(getResources().getString(R.string.item_id_first_name),
						IdItemView.this.idItem.getFirstName(), view);
				return true;
			}
		});
		findViewById(R.id.id_item_last_name).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				listener.enterCopyMode(getResources().getString(R.string.item_id_last_name),
						IdItemView.this.idItem.getLastName(), view);
				return true;
			}
		});
		findViewById(R.id.id_item_id_1).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				listener.enterCopyMode(getResources().getString(R.string.item_id_id1),
						IdItemView.this.idItem.getIdNumber(), view);
				return true;
			}
		});
		// The id_2 row carries the expiry date and is labelled with the shared expiry_date string.
		findViewById(R.id.id_item_id_2).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				listener.enterCopyMode(getResources().getString(R.string.expiry_date),
						IdItemView.this.idItem.getExpiryDateString(), view);
				return true;
			}
		});
		findViewById(R.id.id_item_description).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				listener.enterCopyMode(getResources().getString(R.string.description),
						IdItemView.this.idItem.getNote(), view);
				return true;
			}
		});
	}

	/**
	 * Gets the ID item being shown.
	 * 
	 * @return the ID item
	 */
	public com.ixvozo.vault.item2.IdCardItem getIdItem() {
		// Returns the same record reference that the long-click handlers read.
		return idItem;
	}

}
