/*
 * Builds the read-only view of one credit card: it inflates the card layout, hides each row and
 * separator whose value is empty, fills the texts and the front and back pictures, and wires long
 * presses. A long press on a row passes the row's label, the card's value for it and the pressed
 * view to the listener's enterCopyMode. The card given to the constructor is the one shown and the
 * one getCreditCard returns.
 */
package com.ixvozo.vault.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;
import com.ixvozo.vault.item2.CreditCardItem;

public class CreditCardView extends FrameLayout
{
	/**
	 * Views from the inflated layout, looked up once in the constructor.
	 */
	private final TextView typeText, numberText, cvvText, pinText, expiryDateText, firstNameText, descriptionText;
	private final ImageView pictureImage, picture2Image;
	private CreditCardItem creditCard;

	public CreditCardView(AVGWalletActivity context, final ItemView listener, final CreditCardItem card)
	{
		super(context);
		creditCard = card;
		// Inflating into this frame makes the lookups below search the card layout.
		context	.getLayoutInflater()
				.inflate(R.layout.item_credit_card, this);

		typeText = (TextView) findViewById(R.id.type_txt);
		numberText = (TextView) findViewById(R.id.number_txt);
		cvvText = (TextView) findViewById(R.id.cvv_txt);
		pinText = (TextView) findViewById(R.id.pin_txt);
		expiryDateText = (TextView) findViewById(R.id.expiry_date_txt);
		firstNameText = (TextView) findViewById(R.id.first_name_txt);
		descriptionText = (TextView) findViewById(R.id.description_txt);
		pictureImage = (ImageView) findViewById(R.id.picture_img);
		picture2Image = (ImageView) findViewById(R.id.picture2_img);

		// Each flag is true when that value is empty; its row and separator are then hidden.
		boolean type = TextUtils.isEmpty(card.getCardType());
		boolean number = TextUtils.isEmpty(card.getCardNumber());
		boolean name = TextUtils.isEmpty(card.getHolderName());
		boolean cvv = TextUtils.isEmpty(card.getCvv());
		boolean pin = TextUtils.isEmpty(card.getPin());
		// Expiry is judged by the formatted string, so the row hides whenever formatting yields
		// empty text.
		boolean expiry = TextUtils.isEmpty(card.formatExpiryDate());
		boolean description = TextUtils.isEmpty(card.getNotes());

		// Each row and its separator are switched by the same flag so they appear and disappear
		// together.
		findViewById(R.id.credit_card_type).setVisibility(type
				? GONE
				: VISIBLE);

		findViewById(R.id.sep_type).setVisibility(type
				? GONE
				: VISIBLE);

		findViewById(R.id.sep_number).setVisibility(number
				? GONE
				: VISIBLE);

		findViewById(R.id.credit_card_number).setVisibility(number
				? GONE
				: VISIBLE);

		findViewById(R.id.sep_number).setVisibility(number
				? GONE
				: VISIBLE);

		findViewById(R.id.credit_card_cvv).setVisibility(cvv
				? GONE
				: VISIBLE);

		// The vertical separator between PIN and CVV shows only when both are present; the
		// non-short-circuit | gives the same result as || for these booleans.
		findViewById(R.id.sep_pin_cvv_v).setVisibility(cvv | pin
				? GONE
				: VISIBLE);

		findViewById(R.id.credit_card_pin).setVisibility(pin
				? GONE
				: VISIBLE);

		// The horizontal separator hides only when both PIN and CVV are empty, so it stays while
		// either row shows.
		findViewById(R.id.sep_pin_cvv_h).setVisibility(pin && cvv
				? GONE
				: VISIBLE);

		findViewById(R.id.credit_card_first_name).setVisibility(name
				? GONE
				: VISIBLE);

		findViewById(R.id.sep_first_name).setVisibility(name
				? GONE
				: VISIBLE);

		findViewById(R.id.credit_card_expiry_date).setVisibility(expiry
				? GONE
				: VISIBLE);

		findViewById(R.id.sep_expiry_date).setVisibility(expiry
				? GONE
				: VISIBLE);

		findViewById(R.id.credit_card_description).setVisibility(description
				? GONE
				: VISIBLE);

		findViewById(R.id.sep_bottom).setVisibility(description
				? GONE
				: VISIBLE);

		if (card != null)
		{
			this.typeText.setText(card.getCardType());
			this.numberText.setText(card.getCardNumber());
			this.cvvText.setText(card.getCvv());
			this.pinText.setText(card.getPin());
			this.expiryDateText.setText(card.formatExpiryDate());
			this.firstNameText.setText(card.getHolderName());
			this.descriptionText.setText(card.getNotes());
			this.pictureImage.setImageBitmap(card.getFrontPicture());
			this.picture2Image.setImageBitmap(card.getBackPicture());
			// Each picture view is hidden when the card has no bitmap for that side.
			this.pictureImage.setVisibility(card.getFrontPicture() == null
					? GONE
					: VISIBLE);
			this.picture2Image.setVisibility(card.getBackPicture() == null
					? GONE
					: VISIBLE);
		}

		// Each handler reads the value from the card at press time and returns true to consume the
		// press, so no click follows.
		findViewById(R.id.credit_card_number).setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					listener.enterCopyMode(getResources().getString(R.string.item_cc_number), card.getCardNumber(), v);
					return true;
				}
			});

		findViewById(R.id.credit_card_first_name).setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					listener.enterCopyMode(getResources().getString(R.string.item_cc_holder_name), card.getHolderName(), v);
					return true;
				}
			});

		findViewById(R.id.credit_card_cvv).setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					listener.enterCopyMode(getResources().getString(R.string.item_cc_cvv), card.getCvv(), v);
					return true;
				}
			});

		findViewById(R.id.credit_card_expiry_date).setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					listener.enterCopyMode(getResources().getString(R.string.expiry_date), card.formatExpiryDate(), v);
					return true;
				}
			});

		findViewById(R.id.credit_card_pin).setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					listener.enterCopyMode(getResources().getString(R.string.pin), card.getPin(), v);
					return true;
				}
			});

		findViewById(R.id.credit_card_description).setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					listener.enterCopyMode(getResources().getString(R.string.description), card.getNotes(), v);
					return true;
				}
			});

	}

	public CreditCardItem getCreditCard()
	{
		return creditCard;
	}

	// Does not replace the card shown by this view.
	public void setCreditCard(CreditCardItem creditCard)
	{
	}

}
