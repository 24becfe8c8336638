/*
 * Edits a credit card vault item. The constructor inflates the card layout, copies the item's
 * number, CVV, PIN, type, expiry, holder name, notes and two card-side pictures into the widgets,
 * and wires listeners that move focus, choose a card type and capture pictures. Picture callbacks
 * write the chosen URI straight into the item and keep the current front and back bitmaps in
 * fields; getItemDetails later copies those bitmaps back together with the text fields. validate
 * reports an error resource or 0. Removing pictures goes through createImageRemoveDialog and
 * applyImageRemovePrefs, which remember the user's keep-or-remove choice in the default shared
 * preferences.
 */
package com.ixvozo.vault.item.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.ImageCallback;
import com.ixvozo.vault.R;
import com.ixvozo.vault.images.AsyncImageLoader;
import com.ixvozo.vault.images.ImageLoadCallback;
import com.ixvozo.vault.item2.CreditCardItem;
import com.ixvozo.vault.item2.ItemType;
import com.ixvozo.vault.item2.VaultItem;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class CreditCardEditView extends BaseItemEditView implements ItemEditor {
	/**
	 * Item being edited; it is read when the widgets are filled and updated in place by the URI
	 * callbacks, the card type listener and getItemDetails.
	 */
	CreditCardItem creditCard;
	private final Spinner cardTypeSpinner;
	final EditText cardNumberEdit;
	final EditText cvvEdit;
	final EditText pinEdit;
	private final Spinner expiryMonthSpinner;
	private final Spinner expiryYearSpinner;
	private final EditText nameEdit;
	private final EditText descriptionEdit;
	/**
	 * Bitmaps currently shown for each side, or null when a side has no picture; set from the
	 * item, from the picture callbacks and from pictureChanged, then wrapped into drawables by
	 * getItemDetails.
	 */
	Bitmap frontBitmap, backBitmap;
	/**
	 * Panels with take and choose buttons, visible only while the matching side has no picture.
	 */
	final ViewGroup frontSideSelector, backSideSelector;
	/**
	 * Read by saveImages; their parent containers are shown only after a camera picture.
	 */
	final CheckBox frontSaveCheckBox, backSaveCheckBox;
	final ImageView frontImage, backImage;
	/**
	 * Stays true until the year spinner reports its first selection; see that listener.
	 */
	boolean firstSelection = true;

	public CreditCardEditView(final AVGWalletActivity activity,
			final ItemEditView editView, CreditCardItem creditCard,
			final ImageView thumbnailView, final View initialFocusView) {
		super(activity);
		this.creditCard = creditCard;
		activity.getLayoutInflater().inflate(R.layout.item_edit_credit_card,
				this);
		cardNumberEdit = (EditText) findViewById(R.id.number_txt_edit);
		cvvEdit = (EditText) findViewById(R.id.cvv_txt_edit);
		// Caps CVV entry at 4 characters, the same upper bound validate enforces.
		cvvEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		pinEdit = (EditText) findViewById(R.id.pin_txt_edit);
		cardTypeSpinner = (Spinner) findViewById(R.id.credit_card_type_spinner);
		expiryMonthSpinner = (Spinner) findViewById(R.id.expiry_month_spinner);
		expiryYearSpinner = (Spinner) findViewById(R.id.expiry_year_spinner);
		final List<String> yearsList = new ArrayList<String>();
		// getItemDetails turns this first entry into a stored year of 0, and a stored 0 selects it
		// again.
		yearsList.add(getResources().getString(R.string.common_none_txt));
		// Index 0 is the "none" entry, so the years start at index 1. The mapping to and from a
		// stored year assumes 2013 is the first year in the list; the list runs ten years ahead.
		for (int i = 2013; i <= java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 10; i++)
			yearsList.add(String.valueOf(i));
		final ArrayAdapter<String> yearsAdapter = new ArrayAdapter<String>(
				activity, android.R.layout.simple_spinner_item, yearsList);
		yearsAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		expiryYearSpinner.setAdapter(yearsAdapter);
		nameEdit = (EditText) findViewById(R.id.first_name_txt_edit);
		descriptionEdit = (EditText) findViewById(R.id.description_txt_edit);
		frontSideSelector = (ViewGroup) findViewById(R.id.frontside_selector);
		backSideSelector = (ViewGroup) findViewById(R.id.backside_selector);

		// Both containers hold a view with the same save_to_gallery id, so each checkbox is looked
		// up inside its own container to get two distinct checkboxes.
		frontSaveCheckBox = (CheckBox) findViewById(R.id.image_checkbox_1)
				.findViewById(R.id.save_to_gallery);
		backSaveCheckBox = (CheckBox) findViewById(R.id.image_checkbox_2)
				.findViewById(R.id.save_to_gallery);

		// Stores a new front picture URI in the item at once, not when getItemDetails runs.
		final UriCallback frontUriCallback = new UriCallback() {
			@Override
			public void onUriSelected(Uri uri) {
				creditCard.setFrontPictureUri(uri);
			}
		};
		final UriCallback backUriCallback = new UriCallback() {
			@Override
			public void onUriSelected(Uri uri) {
				creditCard.setBackPictureUri(uri);
			}
		};
		// Camera result for the front side: it shows the picture, hides the take/choose panel and
		// reveals the save-to-gallery option; a null bitmap changes nothing.
		final ImageCallback frontTakeCallback = new ImageCallback() {

			@Override
			public void onImageReady(final Bitmap bitmap, Uri uri) {
				if (bitmap != null) {
					loadImage(bitmap, uri, frontImage);
					frontBitmap = bitmap;
					frontSideSelector.setVisibility(View.GONE);
					((View) frontSaveCheckBox.getParent())
							.setVisibility(View.VISIBLE);
					// The URI is recorded only when a picture arrived, so a cancelled one keeps it.
					frontUriCallback.onUriSelected(uri);
				}
			}

		};
		// Gallery result: handled like a camera picture except that the save option is hidden and
		// unchecked, so saveImages never copies a gallery picture back to the gallery.
		final ImageCallback frontChooseCallback = new ImageCallback() {
			@Override
			public void onImageReady(final Bitmap bitmap, Uri uri) {
				if (bitmap != null) {
					loadImage(bitmap, uri, frontImage);
					frontBitmap = bitmap;
					frontSideSelector.setVisibility(View.GONE);
					((View) frontSaveCheckBox.getParent())
							.setVisibility(View.GONE);
					frontSaveCheckBox.setChecked(false);
					frontUriCallback.onUriSelected(uri);
				}
			}
		};
		// Back-side counterparts of the two front handlers, updating backImage, backBitmap and
		// backSideSelector instead.
		final ImageCallback backTakeCallback = new ImageCallback() {
			@Override
			public void onImageReady(Bitmap bitmap, Uri uri) {
				if (bitmap != null) {
					loadImage(bitmap, uri, backImage);
					backBitmap = bitmap;
					backSideSelector.setVisibility(View.GONE);
					((View) backSaveCheckBox.getParent())
							.setVisibility(View.VISIBLE);
					backUriCallback.onUriSelected(uri);
				}
			}
		};
		final ImageCallback backChooseCallback = new ImageCallback() {
			@Override
			public void onImageReady(Bitmap bitmap, Uri uri) {
				if (bitmap != null) {
					loadImage(bitmap, uri, backImage);
					backBitmap = bitmap;
					backSideSelector.setVisibility(View.GONE);
					((View) backSaveCheckBox.getParent())
							.setVisibility(View.GONE);
					backSaveCheckBox.setChecked(false);
					backUriCallback.onUriSelected(uri);
				}
			}
		};

		frontImage = (ImageView) findViewById(R.id.picture_img);
		frontImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clear listener runs when the picture is removed; if the item's icon was its
				// custom picture, the editor icon goes back to the card's type icon, or to
				// vault_visa when the item has none.
				showPictureOptions(frontImage, frontSideSelector, null,
						frontSaveCheckBox, frontTakeCallback,
						frontChooseCallback, frontUriCallback,
						new PictureClearListener() {
							@Override
							public void onPictureCleared() {
								if (creditCard.getIconType() == ItemType.custom) {
									ItemType type = creditCard
											.getCardIconType();
									if (type == null)
										type = ItemType.vault_visa;
									editView.applyImageSource(type);
								}
							}

						});
			}
		});

		// Each button starts the capture, and the result arrives later through the matching
		// callback above.
		frontSideSelector.findViewById(R.id.image_take).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.takePhoto(frontTakeCallback);
					}
				});

		frontSideSelector.findViewById(R.id.image_choose).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.pickImageFromGallery(frontChooseCallback);
					}
				});

		backImage = (ImageView) findViewById(R.id.picture2_img);
		backImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same options for the back side; clearing either side restores the card-type icon
				// in the same way.
				showPictureOptions(backImage, backSideSelector, null,
						backSaveCheckBox, backTakeCallback,
						backChooseCallback, backUriCallback,
						new PictureClearListener() {
							@Override
							public void onPictureCleared() {
								if (creditCard.getIconType() == ItemType.custom) {
									ItemType type = creditCard
											.getCardIconType();
									if (type == null)
										type = ItemType.vault_visa;
									editView.applyImageSource(type);
								}
							}

						});
			}
		});

		backSideSelector.findViewById(R.id.image_take).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.takePhoto(backTakeCallback);
					}
				});

		backSideSelector.findViewById(R.id.image_choose).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.pickImageFromGallery(backChooseCallback);
					}
				});

		cardTypeSpinner
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					@Override
					public void onItemSelected(
							AdapterView<?> cardTypeSpinner, View selectedView,
							int cardTypePosition, long cardTypeId) {
						// Focus moves to the card number on every selection, including the one the
						// spinner reports for its initial selection.
						cardNumberEdit.requestFocus();
						// Without an item there is nowhere to store the type, and the thumbnail
						// refresh below also reads it.
						if (creditCard == null)
							return;
						// Position 4 does not store its own label; it asks for a typed card type
						// in a dialog instead.
						if (cardTypePosition == 4) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setTitle(R.string.card_type_dialog_title);
							View customTypeDialogBody = activity
									.getLayoutInflater().inflate(
											R.layout.dialog_card_type, null);
							final EditText customTypeEdit = (EditText) customTypeDialogBody
									.findViewById(R.id.value);
							builder.setView(customTypeDialogBody);
							// Cancel calls selectCardType to reselect the item's stored type, so
							// the spinner does not stay on position 4.
							builder.setNegativeButton(
									R.string.common_cancel_txt,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											selectCardType(activity);
										}
									});
							// OK stores the typed text; selectCardType then finds no matching
							// entry and appends it as a new last entry, which becomes selected, or
							// selects position 0 if the stored type is empty.
							builder.setPositiveButton(
									R.string.common_ok_txt,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											creditCard
													.setCardType(
															(AVGWalletApplication) activity
																	.getApplication(),
															customTypeEdit
																	.getText()
																	.toString());
											selectCardType(activity);
										}
									});
							builder.show();
							// Forces the soft keyboard up so the dialog's field can be typed into
							// at once.
							InputMethodManager imm = (InputMethodManager) activity
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							activity.getWindow()
									.setSoftInputMode(
											WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
							customTypeEdit.requestFocus();
							imm.showSoftInput(customTypeEdit, 0);
						} else {
							// Any other position stores that entry's label as the card type.
							creditCard
									.setCardType(
											(AVGWalletApplication) activity
													.getApplication(),
											(String) cardTypeSpinner
													.getItemAtPosition(cardTypePosition));
						}
						// builder.show does not wait for an answer, so in the dialog branch this
						// refresh runs while the dialog is still open.
						thumbnailView.setImageBitmap(creditCard.getThumbnail());
					}

					@Override
					public void onNothingSelected(AdapterView<?> cardTypeSpinner) {
						cardNumberEdit.requestFocus();
					}
				});
		// Widgets are filled only for an existing item; with null they keep their layout defaults.
		if (creditCard != null) {
			cardNumberEdit.setText(creditCard.getCardNumber());
			cvvEdit.setText(creditCard.getCvv());
			pinEdit.setText(creditCard.getPin());
			selectCardType(activity);
			// The stored month is used directly as the spinner position.
			expiryMonthSpinner.setSelection(creditCard.getMonth());
			// The year index is year - 2013 + 1 because of the none entry: 2015 gives 2 + 1 = 3,
			// the position holding "2015"; a stored 0 selects none.
			expiryYearSpinner
					.setSelection(creditCard.getYear() == 0 ? 0 : creditCard
							.getYear() - 2013 + 1);
			nameEdit.setText(creditCard.getHolderName());
			descriptionEdit.setText(creditCard.getNotes());
			Bitmap bmFront = creditCard.getFrontPicture();
			frontBitmap = bmFront;
			frontImage.setImageBitmap(bmFront);
			// Each side shows either its picture or its take/choose panel, never both.
			frontImage.setVisibility(bmFront == null ? View.GONE : View.VISIBLE);
			frontSideSelector.setVisibility(bmFront == null ? View.VISIBLE
					: View.GONE);
			Bitmap bmBack = creditCard.getBackPicture();
			backBitmap = bmBack;
			backImage.setImageBitmap(bmBack);
			backImage.setVisibility(bmBack == null ? View.GONE : View.VISIBLE);
			backSideSelector.setVisibility(bmBack == null ? View.VISIBLE
					: View.GONE);
		}

		// These listeners are attached only after the initial selections above were set.
		expiryMonthSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						cvvEdit.requestFocus();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						cvvEdit.requestFocus();
					}
				});

		expiryYearSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The first callback comes from the spinner's initial selection, not from
						// the user, so it sends focus to initialFocusView; later selections move
						// on to the CVV.
						if (firstSelection) {
							initialFocusView.requestFocus();
							firstSelection = false;
						} else {
							cvvEdit.requestFocus();
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						cvvEdit.requestFocus();
					}
				});
	}

	public CreditCardItem getCreditCard() {
		return creditCard;
	}

	/**
	 * Copies every widget back into the same item instance and returns it; only the holder name is
	 * trimmed.
	 */
	@Override
	public VaultItem getItemDetails() {
		creditCard.setCardNumber(cardNumberEdit.getText().toString());
		creditCard.setCvv(cvvEdit.getText().toString());
		creditCard.setPin(pinEdit.getText().toString());

		// The month position is stored as is; year position 0 becomes 0, and any other position is
		// parsed from its label, such as "2015" to 2015, which undoes the constructor's mapping.
		creditCard
				.setExpiry(
						expiryMonthSpinner.getSelectedItemPosition(),
						expiryYearSpinner.getSelectedItemPosition() == 0 ? 0
								: Integer.parseInt((String) expiryYearSpinner
										.getSelectedItem()));

		creditCard.setHolderName(nameEdit.getText().toString().trim());
		creditCard.setNotes(descriptionEdit.getText().toString());
		// Both sides are wrapped in a BitmapDrawable even when their bitmap is null.
		creditCard.setFrontPicture(new BitmapDrawable(getResources(),
				frontBitmap));
		creditCard.setBackPicture(new BitmapDrawable(getResources(), backBitmap));
		return creditCard;
	}

	// Marks every invalid field; returns the error message resource, or 0
	// when all fields are valid.
	@Override
	public int validate() {
		// Checks run for PIN, CVV, then card number, and every failure requests focus, so focus
		// ends on the last failing field in that order; the returned message is the same for all.
		int result = 0;
		// An empty PIN passes, because isDigitsOnly finds no non-digit in it; a PIN such as "12a4"
		// fails.
		if (!TextUtils.isDigitsOnly(pinEdit.getText().toString().trim())) {
			pinEdit.setBackgroundResource(R.drawable.textfield_mistake_holo_dark);
			// The watcher updates the background on each edit and switches back to the normal one
			// once the text is digits only; each failing call adds another watcher.
			pinEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (!TextUtils.isDigitsOnly(pinEdit.getText().toString()
							.trim())) {
						pinEdit.setBackgroundResource(R.drawable.textfield_mistake_holo_dark);
					} else {
						pinEdit.setBackgroundResource(R.drawable.edit_text_holo_dark);
					}
				}
			});
			pinEdit.requestFocus();
			result = R.string.item_field_missing;

		}
		// An empty CVV is allowed; otherwise it must be 3 or 4 digits, so "12" and "12a" fail and
		// "123" passes.
		if (cvvEdit.getText().length() > 0
				&& (!TextUtils.isDigitsOnly(cvvEdit.getText().toString())
						|| cvvEdit.getText().length() < 3 || cvvEdit.getText()
						.length() > 4)) {

			cvvEdit.setBackgroundResource(R.drawable.textfield_mistake_holo_dark);
			cvvEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (cvvEdit.getText().length() > 0
							&& (!TextUtils.isDigitsOnly(cvvEdit.getText()
									.toString())
									|| cvvEdit.getText().length() < 3 || cvvEdit
									.getText().length() > 4)) {
						cvvEdit.setBackgroundResource(R.drawable.textfield_mistake_holo_dark);
					} else {
						cvvEdit.setBackgroundResource(R.drawable.edit_text_holo_dark);
					}
				}
			});
			cvvEdit.requestFocus();
			result = R.string.item_field_missing;

		}
		// The card number is checked without trimming, so any space or other non-digit fails it,
		// while an empty number passes.
		if (!TextUtils.isDigitsOnly(cardNumberEdit.getText().toString())) {
			cardNumberEdit.setBackgroundResource(R.drawable.textfield_mistake_holo_dark);
			cardNumberEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (!TextUtils.isDigitsOnly(cardNumberEdit.getText()
							.toString().trim())) {
						cardNumberEdit.setBackgroundResource(R.drawable.textfield_mistake_holo_dark);
					} else {
						cardNumberEdit.setBackgroundResource(R.drawable.edit_text_holo_dark);
					}
				}
			});
			cardNumberEdit.requestFocus();
			result = R.string.item_field_missing;
		}
		return result;
	}

	/**
	 * Called with the ImageView whose picture changed; any view other than frontImage is treated
	 * as the back side.
	 */
	@Override
	void pictureChanged(ImageView view, Bitmap bitmap) {
		if (view == frontImage) {
			frontBitmap = bitmap;
		} else {
			backBitmap = bitmap;
		}
	}

	@Override
	public int getHint() {
		return R.string.description_credit_card;
	}

	/**
	 * Returns null when there is nothing to ask, and neither of those paths calls doneCallback.
	 * Otherwise it returns a dialog that is not yet shown; either button applies the choice and
	 * then calls doneCallback.
	 */
	@Override
	public AlertDialog createImageRemoveDialog(final AVGWalletActivity activity,
			final DoneCallback doneCallback) {
		// No stored URI on either side means there are no files to remove.
		if (creditCard.getBackPictureUri() == null
				&& creditCard.getFrontPictureUri() == null)
			return null;
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity.getApplicationContext());
		// If the user asked not to be shown the dialog again, the stored keep choice is applied at
		// once; when no choice is stored it defaults to removing the files.
		if (!prefs.getBoolean("image_remove_dialog_show", true)) {
			// Passing no editor means nothing is written, so the dontShowAgain argument has no
			// effect here.
			applyImageRemovePrefs(null,
					prefs.getBoolean("image_remove_dialog_keep", false), true);
			return null;
		}
		View customView = activity.getLayoutInflater().inflate(
				R.layout.dialog_file_keep, null);
		((TextView) customView.findViewById(R.id.summary))
				.setText(R.string.image_keep_dialog_summary);
		((CheckBox) customView.findViewById(R.id.checkbox))
				.setText(R.string.image_keep_dialog_text);
		// This checkbox's state is passed on as the "don't show again" flag.
		final CompoundButton checkBox = (CompoundButton) customView
				.findViewById(R.id.checkbox);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.image_keep_dialog_title);
		builder.setIcon(R.drawable.alert);
		builder.setView(customView);
		// Remove passes keepImages false, so both pictures' files are deleted; Keep passes true
		// and leaves them.
		builder.setPositiveButton(R.string.common_remove_txt,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						applyImageRemovePrefs(prefs.edit(), false,
								checkBox.isChecked());
						doneCallback.onDone();
					}
				});
		builder.setNegativeButton(R.string.common_keep_txt,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						applyImageRemovePrefs(prefs.edit(), true,
								checkBox.isChecked());
						doneCallback.onDone();
					}
				});
		return builder.create();
	}

	/**
	 * With an editor, the keep choice is always stored, the dialog is turned off if requested, and
	 * commit writes both synchronously; without one, preferences are untouched. In both cases
	 * keepImages false passes both sides' URIs to deleteImage.
	 */
	private void applyImageRemovePrefs(SharedPreferences.Editor editor,
			boolean keepImages, boolean dontShowAgain) {
		if (editor != null) {
			if (dontShowAgain)
				editor.putBoolean("image_remove_dialog_show", false);
			editor.putBoolean("image_remove_dialog_keep", keepImages);
			editor.commit();
		}
		if (!keepImages) {
			deleteImage(creditCard.getBackPictureUri());
			deleteImage(creditCard.getFrontPictureUri());
		}
	}

	@Override
	public void saveImages() {
		if (frontSaveCheckBox.isChecked())
			((AVGWalletApplication) ((Activity) getContext()).getApplication())
					.getWalletManager().saveImageToGallery(
							((BitmapDrawable) frontImage.getDrawable())
									.getBitmap(), creditCard.name + "_front",
							creditCard.name);
		if (backSaveCheckBox.isChecked())
			((AVGWalletApplication) ((Activity) getContext()).getApplication())
					.getWalletManager().saveImageToGallery(
							((BitmapDrawable) backImage.getDrawable())
									.getBitmap(), creditCard.name + "_back",
							creditCard.name);
	}

	/**
	 * Selects the item's stored card type: a type in the adapter is selected by position, a null
	 * or empty one selects position 0, and any other gets a new adapter with one extra entry. For
	 * example, 6 entries plus "Store card" gives an adapter of 7 with position 6 selected.
	 */
	private void selectCardType(Context context) {

		int count = cardTypeSpinner.getAdapter().getCount();
		// One slot more than the adapter holds, for a stored type that is not in the list.
		String[] listValues = new String[count + 1];
		int selectValue = -1;
		for (int i = 0; i < count; i++) {
			listValues[i] = (String) cardTypeSpinner.getItemAtPosition(i);
			if (creditCard.getCardType() != null
					&& creditCard.getCardType().equals(listValues[i])) {
				selectValue = i;
				break;
			}
		}
		// No entry matched the stored type.
		if (selectValue < 0 || selectValue >= count) {
			listValues[count] = creditCard.getCardType();

			if (TextUtils.isEmpty(listValues[count])) {
				cardTypeSpinner.setSelection(0);
			} else {
				ArrayAdapter<String> cardTypeAdapter = new ArrayAdapter<String>(
						context, android.R.layout.simple_spinner_dropdown_item,
						listValues);
				cardTypeSpinner.setAdapter(cardTypeAdapter);
				// The spinner reports this selection to the card type listener, which stores the
				// same label back into the item.
				cardTypeSpinner.setSelection(count);
			}

		} else {
			cardTypeSpinner.setSelection(selectValue);

		}
	}

	/**
	 * With a URI, the picture is reloaded from it asynchronously, passing the longer side of the
	 * visible window frame as both sizes, so 1080 by 1794 gives 1794 by 1794; the view is shown
	 * once loading finishes, and the passed bitmap is not displayed. Without a URI, the given
	 * bitmap is shown directly.
	 */
	private void loadImage(final Bitmap original, Uri uri,
			final ImageView imageView) {
		if (uri != null) {
			Window window = activity.getWindow();
			Rect visibleFrame = new Rect();
			window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
			int width = visibleFrame.width();
			int height = visibleFrame.height();
			new AsyncImageLoader(width >= height ? width : height,
					width >= height ? width : height, imageView,
					new ImageLoadCallback() {

						@Override
						public void onImageLoaded(Bitmap bitmap) {
							imageView.setVisibility(View.VISIBLE);
						}

					}).execute(uri);
		} else {
			imageView.setImageBitmap(original);
			imageView.setVisibility(View.VISIBLE);
		}
	}
}
