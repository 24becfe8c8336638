/*
 * Lets the user create or edit one vault item in an activity. loadItem or createItem hands an item
 * to setItem, which either clears the form, shows a header-only item and starts refreshDetails, or
 * builds a type-specific editor in the details area. refreshDetails loads the full data on a
 * worker thread and posts the result back to setItem on the UI thread. saveItem validates on the
 * UI thread, merges the edits through collectItem, then saves and renames the item on a worker
 * thread. The steps share currentItem, editor, the cancelled flag and the stored grid position.
 */
package com.ixvozo.vault.item.edit;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.AVGWalletView;
import com.ixvozo.vault.FileCallback;
import com.ixvozo.vault.R;
import com.ixvozo.vault.cloudservice.ProgressListener2;
import com.ixvozo.vault.item2.CreditCardItem;
import com.ixvozo.vault.item2.IdCardItem;
import com.ixvozo.vault.item2.ItemType;
import com.ixvozo.vault.item2.ItemDataType;
import com.ixvozo.vault.item2.LoginItem;
import com.ixvozo.vault.item2.OtherItem;
import com.ixvozo.vault.item2.PictureItem;
import com.ixvozo.vault.item2.SecretNote;
import com.ixvozo.vault.item2.VaultItem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.UUID;

/**
 * Inflated from item_edit. The editor placed in the details area must implement ItemEditor and
 * also be a FrameLayout, because setItem casts it to add it.
 */
public class ItemEditView extends FrameLayout {

	private static final String logTag = ItemEditView.class.getSimpleName();

	final AVGWalletActivity activity;

	private final ImageView thumbnailView;

	private final TextView createDateText;
	private final View createDateHeader;

	private final TextView modifyDateText;

	private final View modifyDateHeader;

	final EditText nameEditText;

	ViewGroup detailsLayout;

	final ProgressBar loadingProgress;

	final View noDetailsView;

	private final View rightHalf;

	/**
	 * Set when the left half is tapped and when a save goes ahead; collectItem(true) then returns
	 * null.
	 */
	boolean cancelled = false;

	/**
	 * With an OTHER type, makes the left half reopen the file picker instead of finishing.
	 */
	final boolean creating;

	/**
	 * Null, a header-only VaultItem, or a typed subclass. A save that goes ahead replaces it with
	 * collectItem's result.
	 */
	VaultItem currentItem;

	/**
	 * Null until setItem installs a typed item; while null, saveItem returns at once and
	 * collectItem returns null.
	 */
	ItemEditor editor;

	/**
	 * Read after a background load: when true, the view with id note inside the details gets
	 * focus.
	 */
	boolean focusNote;

	/**
	 * Worker started by refreshDetails; the worker clears the field itself at the end of its body.
	 */
	Thread loadThread;

	Thread saveThread;

	/**
	 * Grid position recorded by createItem, so the left-half handler can call createItem again
	 * with the same values.
	 */
	int screen;
	int column;
	int row;

	/**
	 * The activity must be an ItemEditActivity, because the thumbnail handler calls pickIcon on
	 * it.
	 */
	public ItemEditView(final ItemEditActivity activity, final boolean creating, final ItemDataType itemType) {
		super(activity);
		this.activity = activity;
		activity.getLayoutInflater().inflate(R.layout.item_edit, this);
		this.creating = creating;

		final View navBar = findViewById(R.id.nav_bar);
		navBar.findViewById(R.id.nav_two_halves).setVisibility(View.VISIBLE);

		navBar.findViewById(R.id.left_half).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the flag before branching makes a later collectItem(true) return null on
				// either path.
				cancelled = true;
				// When creating an OTHER item, the left half reopens the file picker at the stored
				// position; pickFileItem finishes the activity if no file is chosen.
				if (creating && itemType == ItemDataType.OTHER) {
					try {
						createItem(itemType, screen, column, row);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					((AVGWalletApplication) activity.getApplication()).getWalletManager().setTemporaryItem(null);
					activity.finish();
				}
			}
		});

		rightHalf = navBar.findViewById(R.id.right_half);
		rightHalf.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((AVGWalletApplication) activity.getApplication()).getWalletManager().setTemporaryItem(null);
				saveItem();
			}
		});

		nameEditText = (EditText) findViewById(R.id.name_txt_edit);
		thumbnailView = (ImageView) findViewById(R.id.thumbnail_img);

		thumbnailView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// pickIcon delivers the bitmap through a callback; a null bitmap leaves the
				// current thumbnail unchanged.
				activity.pickIcon(new BitmapCallback() {
					@Override
					public void onBitmapReady(Bitmap bitmap) {
						if (bitmap != null) {
							setThumbnail(bitmap);
						}
					}
				});
			}
		});

		// Starts hidden and empty, with the placeholder showing, until setItem installs an editor.
		detailsLayout = (ViewGroup) findViewById(R.id.details_lay);
		detailsLayout.setVisibility(View.GONE);
		detailsLayout.removeAllViews();

		loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
		loadingProgress.setVisibility(View.GONE);
		noDetailsView = findViewById(R.id.no_details_lay);
		noDetailsView.setVisibility(View.VISIBLE);

		createDateHeader = findViewById(R.id.create_date_header);
		createDateText = (TextView) findViewById(R.id.create_date_txt);
		modifyDateHeader = findViewById(R.id.modify_date_header);
		modifyDateText = (TextView) findViewById(R.id.modify_date_txt);
		
        // The first edit screen clears the wallet manager's first-time flag; later constructions
        // leave it unchanged.
        if(((AVGWalletApplication) activity.getApplication()).getWalletManager().isItemEditFirstTime()) {
            ((AVGWalletApplication) activity.getApplication()).getWalletManager().setItemEditFirstTime(false);
        }
        
	}

	/**
	 * setItem and refreshDetails use detailsLayout without a null check, so neither may run after
	 * this.
	 */
	public void clearDetails() {
		if (detailsLayout != null) {
			removeView(detailsLayout);
			detailsLayout = null;
		}
	}

	public VaultItem getItem() {
		return currentItem;
	}

	/**
	 * A null or empty key installs no item, which shows the placeholder. Any exception or
	 * out-of-memory error during loading is logged and also falls back to setItem(null).
	 */
	public void loadItem(String lookupKey, boolean focusNote) {
		try {
			this.focusNote = focusNote;
			final VaultItem item = (lookupKey == null) ? null : lookupKey.isEmpty() ? null :
                ((AVGWalletApplication) activity.getApplication()).getWalletManager().loadItem(lookupKey, null);
			setItem(item);
		} catch (OutOfMemoryError e) {
			Log.e(logTag, "Error reading description of item id = " + lookupKey, e);
			setItem(null);
		} catch (Exception e) {
			Log.e(logTag, "Error reading description of item id = " + lookupKey, e);
			setItem(null);
		}
	}

	/**
	 * Clears the details area and the editor before deciding which of three states to show, so a
	 * previous editor never stays attached.
	 */
	public void setItem(VaultItem item) {
		currentItem = item;
		detailsLayout.removeAllViews();
		ItemEditor itemEditor = null;
		editor = null;
		if ((item == null) || (item.getDataType() == null)) {
			nameEditText.setText(null);
			showDates(null, null);
			thumbnailView.setImageBitmap(null);
			detailsLayout.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.GONE);
			noDetailsView.setVisibility(View.VISIBLE);
		} else if (item.getClass().equals(VaultItem.class)) {
			setTitle(item);
			nameEditText.setText(currentItem.name);
			showDates(item.creationDate, item.modificationDate);
			thumbnailView.setImageBitmap(item.getThumbnail());
			detailsLayout.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.GONE);
			noDetailsView.setVisibility(View.VISIBLE);
			refreshDetails();
		} else {
			nameEditText.setText(item.name);
			showDates(item.creationDate, item.modificationDate);
			thumbnailView.setImageBitmap(item.getThumbnail());

			detailsLayout.setVisibility(View.VISIBLE);
			loadingProgress.setVisibility(View.GONE);
			noDetailsView.setVisibility(View.GONE);

			// Each case casts to the matching subclass. Only the credit-card editor receives the
			// thumbnail and name views, and the login and other editors get no reference to this
			// view.
			switch (item.getDataType()) {
				case CREDITCARD:
					itemEditor = new CreditCardEditView(activity, this, (CreditCardItem) item, thumbnailView,
							nameEditText);
					break;
				case ID:
					itemEditor = new IdCardEditView(activity, this, (IdCardItem) item);
					break;
				case LOGIN:
					itemEditor = new LoginEditView(activity, (LoginItem) item);
					break;
				case PICTURE:
					itemEditor = new PictureEditView(activity, this, (PictureItem) item);
					break;
				case NOTE:
					itemEditor = new SecretNoteEditView(activity, this, (SecretNote) item);
					break;
				case OTHER:
					itemEditor = new OtherEditor(activity, (OtherItem) item);
					break;
			}

			// The editor's hint replaces the name field's hint. The cast requires the editor to be
			// a FrameLayout.
			nameEditText.setHint(itemEditor.getHint());
			detailsLayout.addView((FrameLayout) itemEditor);

			editor = itemEditor;
			// Passes the whole root view so that the text fields of the newly added editor are
			// covered as well.
			activity.addInactivityWatchersToEditTexts(getRootView());
		}

	}

	/**
	 * Formats both dates with the item_date_format pattern. A missing creation date hides both
	 * rows. The modified row shows only when that date is strictly later than the creation date,
	 * so equal timestamps hide it.
	 */
	private void showDates(Date create, Date lastModified) {
		if (create == null) {
			createDateHeader.setVisibility(View.GONE);
			createDateText.setVisibility(View.GONE);

			modifyDateHeader.setVisibility(View.GONE);
			modifyDateText.setVisibility(View.GONE);
		} else {
			String f = getResources().getString(R.string.item_date_format);
			createDateHeader.setVisibility(View.VISIBLE);
			createDateText.setVisibility(View.VISIBLE);
			createDateText.setText(DateFormat.format(f, create));
			if ((lastModified == null) || (lastModified.compareTo(create) <= 0)) {
				modifyDateHeader.setVisibility(View.GONE);
				modifyDateText.setVisibility(View.GONE);
			} else {
				modifyDateHeader.setVisibility(View.VISIBLE);
				modifyDateText.setVisibility(View.VISIBLE);
				modifyDateText.setText(DateFormat.format(f, lastModified));
			}
		}
	}

	/**
	 * Called only from setItem's header branch, where no editor exists yet to supply a hint; any
	 * other data type gets the generic other-item hint.
	 */
	private void setTitle(VaultItem item) {
		if ((item == null) || (item.getDataType() == null)) {
		} else {
			switch (item.getDataType()) {
				case CREDITCARD:
					nameEditText.setHint(R.string.description_credit_card);
					break;
				case ID:
					nameEditText.setHint(R.string.description_id);
					break;
				case LOGIN:
					nameEditText.setHint(R.string.description_login);
					break;
				case PICTURE:
					nameEditText.setHint(R.string.description_picture);
					break;
				case NOTE:
					nameEditText.setHint(R.string.description_note);
					break;
				default:
					nameEditText.setHint(R.string.description_other_item);
					break;
			}
		}
	}

	/**
	 * Loads the item's full data off the UI thread. The worker first switches the display to the
	 * progress bar and forwards progress through the listener. At the end it posts either setItem
	 * with the loaded item or the placeholder.
	 */
	public void refreshDetails() {
		if ((currentItem == null) || (currentItem.getDataType() == null)) {
			detailsLayout.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.GONE);
			noDetailsView.setVisibility(View.VISIBLE);
		} else {
			// A loader still running is only interrupted, since Thread.stop throws on Android.
			if (loadThread != null) {
				loadThread.interrupt();
			}
			loadThread = new Thread(new Runnable() {
				// Written on the worker and read only in the final posted runnable, which is
				// posted after those writes.
				VaultItem loadedItem = null;
				boolean outOfMemory = false;

				@Override
				public void run() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							detailsLayout.setVisibility(View.GONE);
							loadingProgress.setVisibility(View.VISIBLE);
							noDetailsView.setVisibility(View.GONE);
						}
					});
					try {
						loadedItem =
								((AVGWalletApplication) activity.getApplication()).getWalletManager().loadItemData(currentItem,
										new ProgressListener2() {
											@Override
											public void onProgress(final long current, final long max) {
												activity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// The long progress values are narrowed to int for
														// the progress bar.
														loadingProgress.setProgress((int) current);
														loadingProgress.setMax((int) max);
													}
												});
											}
										});
					} catch (OutOfMemoryError e) {
						// Out of memory shows a toast, while other failures are only logged; both
						// leave loadedItem null, so the placeholder is shown.
						outOfMemory = true;
					} catch (Exception e) {
						Log.e("ItemView", "Error reading details for item " + currentItem, e);
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (outOfMemory) {
								Toast.makeText(activity, R.string.out_of_memory_item, Toast.LENGTH_SHORT).show();
							}
							if (loadedItem == null) {
								detailsLayout.setVisibility(View.GONE);
								loadingProgress.setVisibility(View.GONE);
								noDetailsView.setVisibility(View.VISIBLE);
							} else {
								setItem(loadedItem);
								// The focus check comes after setItem has put the editor's views
								// into detailsLayout, so the note view can be found.
								if (focusNote) {
									View note = detailsLayout.findViewById(R.id.note);
									if (note != null) {
										note.requestFocus();
									}
								}
							}
						}
					});
					loadThread = null;
				}
			});
			loadThread.setPriority(Thread.NORM_PRIORITY);
			loadThread.start();
		}
	}

	public void setThumbnail(Bitmap bitmap) {
		if (bitmap == null) {
			thumbnailView.setImageBitmap(null);
		} else {
			// Builds a 192×192 icon. The mask is stretched to fill the square, then the picked
			// bitmap is drawn over it in MULTIPLY mode so the mask shapes and shades it.
			Bitmap img = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(img);

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

			Bitmap mask = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.item_icon_mask);
			canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()),
					new RectF(0.0f, 0.0f, img.getWidth(), img.getHeight()), paint);
			// Once the mask has been drawn into img, its own pixels are no longer needed.
			mask.recycle();

			// The larger of the two axis ratios makes the image cover the square, centred and
			// cropped. For example, a 384×256 source gives ratios 0.5 and 0.75, so the scale is
			// 0.75 and the image is drawn 288×192 from x = -48 to 240.
			float scale = Math.max(((float) img.getWidth()) / ((float) bitmap.getWidth()),
					((float) img.getHeight()) / ((float) bitmap.getHeight()));

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
					new RectF((img.getWidth() - ((float) bitmap.getWidth()) * scale) * 0.5f,
							(img.getHeight() - ((float) bitmap.getHeight()) * scale) * 0.5f, (img.getWidth()
									+ ((float) bitmap.getWidth()) * scale) * 0.5f, (img.getHeight() + ((float) bitmap.getHeight())
									* scale)
									* 0.5f), paint);

			thumbnailView.setImageBitmap(img);
			// Stored on the item as a custom icon, which collectItem and saveItem later rely on.
			if (currentItem != null) {
				currentItem.setIcon(null, ItemType.custom, img);
			}
		}
	}

	/**
	 * Switches the icon to a built-in source and returns whether it changed. Custom is refused
	 * because it needs a bitmap, and only setThumbnail supplies one.
	 */
	public boolean applyImageSource(ItemType source) {
		if ((currentItem == null) || (source == null) || (source == ItemType.custom)) {
			return false;
		} else {
			currentItem.setIcon(((AVGWalletApplication) activity.getApplication()), source, null);
			thumbnailView.setImageBitmap(currentItem.getThumbnail());
			return true;
		}
	}

	/**
	 * Deletes the item's stored content, then broadcasts the deletion, refreshes the item list and
	 * tracks the event. Failures are only logged, and the activity finishes either way.
	 */
	final void deleteItem() {
		try {
			((AVGWalletApplication) activity.getApplication()).getWalletManager().deleteItemContent(
					currentItem, null);
			activity.broadcastItemDeleted(currentItem.lookupKey);
			activity.onItemsChanged();
			activity.trackEvent(R.string.GA_ACTION_E_ITEMDELETE, null, -1L);
		} catch (Exception e) {
			Log.e(logTag, "Error deleting item " + currentItem, e);
		}
		activity.finish();
	}

	/**
	 * Returns null when no editor exists, or when a cancelled view is collected with
	 * exitWhenCancelled. Otherwise it takes a fresh item from the editor and copies the trimmed
	 * name onto it.
	 */
	public VaultItem collectItem(boolean exitWhenCancelled) {
		if (cancelled && exitWhenCancelled) {
			return null;
		} else if (editor == null) {
			return null;
		} else {
			VaultItem saved = editor.getItemDetails();
			saved.name = nameEditText.getText().toString().trim();
			// For a custom icon, the bitmap now in the thumbnail view is written to currentItem;
			// the cast requires the drawable to be a BitmapDrawable.
			if (currentItem.getIconType() == ItemType.custom) {
				currentItem.setIcon(null, ItemType.custom, ((BitmapDrawable) thumbnailView.getDrawable()).getBitmap());
			}

			return saved;
		}
	}

	/**
	 * Runs its checks on the UI thread. If the editor returns an image-removal dialog, the save
	 * waits for it; otherwise it starts at once.
	 */
	final void saveItem() {
		if (editor == null) {
			return;
		} else {
			// The editor's validation result is an error message resource: any non-zero value is
			// shown as a toast and stops the save.
			int errMsg = editor.validate();
			// An empty trimmed name overrides the editor's result with item_field_missing and
			// turns the field red. The watcher keeps it red until non-blank text is entered.
			if (TextUtils.isEmpty(nameEditText.getText().toString().trim())) {
				errMsg = R.string.item_field_missing;
				nameEditText.setBackgroundResource(R.drawable.textfield_mistake_holo_dark);
				nameEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// nothing to do
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						// nothing to do
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (TextUtils.isEmpty(nameEditText.getText().toString().trim())) {
							nameEditText.setBackgroundResource(R.drawable.textfield_mistake_holo_dark);
						} else {
							nameEditText.setBackgroundResource(R.drawable.edit_text_holo_dark);
						}

					}
				});
				nameEditText.requestFocus();
			}
			if (errMsg != 0) {
				Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
				return;
			}

			// An icon is required: the thumbnail must hold a BitmapDrawable with a bitmap, which
			// is also what collectItem's cast relies on.
			if ((thumbnailView.getDrawable() == null) || !(thumbnailView.getDrawable() instanceof BitmapDrawable) ||
					(((BitmapDrawable) thumbnailView.getDrawable()).getBitmap() == null)) {
				Toast.makeText(activity, R.string.item_icon_invalid, Toast.LENGTH_SHORT).show();
				thumbnailView.requestFocus();
			} else {
				// Marked cancelled once the save goes ahead, so collectItem(true) callers return null;
				// a refused save keeps the draft.
				cancelled = true;
				// Passing false makes collectItem ignore the cancelled flag that was just set.
				currentItem = collectItem(false);
				// The worker shows a progress dialog, saves the item, renames it with a newly
				// generated id, and reports the outcome on the UI thread.
				saveThread = new Thread(new Runnable() {
					VaultItem savedItem;
					ProgressDialog dlg;
					boolean outOfMemory;

					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dlg = new ProgressDialog(getContext());
								dlg.setTitle(R.string.save_item);
								dlg.setMessage(getResources().getString(R.string.please_wait));
								dlg.setIndeterminate(false);
								dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								dlg.setProgress(0);
								dlg.setMax(1);
								dlg.setCancelable(false);
								dlg.show();
							}
						});
						try {
							savedItem =
									((AVGWalletApplication) activity.getApplication()).getWalletManager().saveItem(currentItem, false,
									new ProgressListener2() {
										@Override
										public void onProgress(final long current, final long max) {
											// The controller posts these callbacks to the main
											// looper after the runnable that creates the dialog,
											// so dlg is set and touched on the UI thread only.
											dlg.setProgress((int) current);
											dlg.setMax((int) max);
										}
									});
							// If saveItem throws, the rename is skipped and savedItem stays null,
							// which leads to the failure alert.
							savedItem =
                                    ((AVGWalletApplication) activity.getApplication()).getWalletManager().renameItem(savedItem, generateItemId(),
										new ProgressListener2() {
											@Override
											public void onProgress(final long current, final long max) {
												dlg.setProgress((int) current);
												dlg.setMax((int) max);
											}
										});
						} catch (Exception e) {
							Log.e("ItemEditview", "Problems while saving item " + currentItem, e);
						} catch (OutOfMemoryError e) {
							outOfMemory = true;
							Log.e("ItemEditView", "Problems while saving item " + currentItem, e);
						}
						// The editor's images are saved after the item step, whatever that step
						// returned.
						editor.saveImages();

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The save event is tracked only while the progress dialog is
								// still showing.
								if (dlg.isShowing()) {
									activity.trackEvent(R.string.GA_ACTION_E_ITEMSAVE, null, -1L);
									dlg.dismiss();
								}
								// On failure an alert is shown. Only after out of memory does its
								// OK button delete the item's content and finish; otherwise the
								// editor stays open.
								if (savedItem == null) {
									new AlertDialog.Builder(activity).setTitle(R.string.save_item).setMessage(outOfMemory ?
										R.string.save_item_fail_outofmem : R.string.save_item_fail).setNeutralButton(R.string.common_ok_txt,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											if (outOfMemory) {
												deleteItem();
												activity.hideKeyboardAndFinish();
											}
										}
									}).create().show();
								} else {
                                    // On success the activity closes, the change is broadcast
                                    // under the saved item's key, and a sync is requested if
                                    // allowed.
                                    activity.hideKeyboardAndFinish();
                                    activity.broadcastItemChanged(savedItem.lookupKey);
                                    (new AVGWalletView(activity)).syncIfAllowed();
								}
							}
						});
						saveThread = null;
					}
				});


				// Handed to the editor's image-removal dialog, or called directly when the editor
				// returns no dialog.
				DoneCallback startSave = new DoneCallback() {
					@Override
					public void onDone() {
						saveThread.setPriority(Thread.NORM_PRIORITY);
						saveThread.start();
					}

				};

				AlertDialog imageRemoveDialog = editor.createImageRemoveDialog(activity, startSave);
				if (imageRemoveDialog != null) {
					imageRemoveDialog.show();
				} else {
					startSave.onDone();
				}
			}
		}
	}

	/**
	 * Used for every newly created item and as the new id when a saved item is renamed.
	 */
	final String generateItemId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Records the grid position, then builds an empty item of the requested type and installs it.
	 * OTHER instead opens a file picker and installs the item once the file is read. A null type
	 * does nothing, and an unmatched type throws.
	 */
	public void createItem(ItemDataType itemType, int screen, int column, int row) throws Exception {
		this.screen = screen;
		this.column = column;
		this.row = row;
		if (itemType != null) {
			switch (itemType) {
				case CREDITCARD:
					createCreditCardItem(screen, column, row);
					break;
				case ID:
					createIdItem(screen, column, row);
					break;
				case LOGIN:
					createLoginItem(screen, column, row);
					break;
				case PICTURE:
					createPictureItem(screen, column, row);
					break;
				case NOTE:
					createNoteItem(screen, column, row);
					break;
				case OTHER:
					pickFileItem(screen, column, row);
					break;
				default:
					throw new Exception("Don't know what item to create");
			}
		}
	}

	/**
	 * Starts browsing at the external storage root; a cancelled pick finishes the activity. The
	 * file's bytes become the item's extra data before setItem runs.
	 */
	private void pickFileItem(final int screen, final int column, final int row) {
		activity.chooseFile(
				Environment.getExternalStorageDirectory().getAbsolutePath(), new FileCallback() {
					@Override
					public void onFileReady(File pickedFile) {
						if (pickedFile == null) {
							activity.hideKeyboardAndFinish();
						} else {
							OtherItem item =
									new OtherItem(((AVGWalletApplication) activity.getApplication()), generateItemId(), pickedFile, screen,
											column, row);
							try {
								// The whole file is read into one array sized from its length;
								// files over 2 GB overflow the int cast.
								byte[] data = new byte[(int) pickedFile.length()];
								FileInputStream fs = new FileInputStream(pickedFile);
								try {
									new DataInputStream(fs).readFully(data);
								} finally {
									// The stream is closed even when readFully throws, for example
									// when the file ends before the array is filled.
									fs.close();
								}
								item.setExtraData(data);
							} catch (OutOfMemoryError e) {
								item.setExtraData(null);
								System.gc();
								Log.e("MainView", "File is to big " + pickedFile, e);
								Toast.makeText(activity, "File " + pickedFile.getName() + " is too big", Toast.LENGTH_SHORT)
										.show();
								activity.hideKeyboardAndFinish();
								return;
							} catch (Exception e) {
								item.setExtraData(null);
								System.gc();
								Log.e("MainView", "Can't read file " + pickedFile, e);
								Toast.makeText(activity, "Can't read file " + item.name, Toast.LENGTH_SHORT).show();
								activity.hideKeyboardAndFinish();
								return;
							}
							setItem(item);
						}
					}
				});
	}

	/**
	 * Each create helper builds an empty item of its type with a new id at the given position and
	 * hands it to setItem, which installs the matching editor.
	 */
	private void createIdItem(int screen, int column, int row) {
		IdCardItem item = new IdCardItem(((AVGWalletApplication) activity.getApplication()), generateItemId(), screen, column, row);
		setItem(item);
	}

	private void createCreditCardItem(int screen, int column, int row) {
		CreditCardItem item = new CreditCardItem(((AVGWalletApplication) activity.getApplication()), generateItemId(), screen, column,
				row);
		setItem(item);
	}

	private void createLoginItem(int screen, int column, int row) {
		LoginItem item = new LoginItem(((AVGWalletApplication) activity.getApplication()), generateItemId(), screen, column, row);
		setItem(item);
	}

	private void createNoteItem(int screen, int column, int row) {
		SecretNote item = new SecretNote(((AVGWalletApplication) activity.getApplication()), generateItemId(), screen, column, row);
		setItem(item);
	}

	private void createPictureItem(int screen, int column, int row) {
		PictureItem item = new PictureItem(((AVGWalletApplication) activity.getApplication()), generateItemId(), screen, column, row);
		setItem(item);
	}


}
