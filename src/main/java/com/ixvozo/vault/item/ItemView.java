package com.ixvozo.vault.item;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.AVGWalletView;
import com.ixvozo.vault.R;
import com.ixvozo.vault.media.MediaFileUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Hosts one vault item: the nav bar, name, dates and a detail view chosen by the item's data type.
 * When only an item summary is given, it loads the full item on a background thread. It also
 * provides the copy mode that field views call through enterCopyMode.
 */
public class ItemView extends FrameLayout {
	private static final String TAG = ItemView.class.getSimpleName();

	private final View shareButton;
	private final View clipboardButton;
	final View backButton;
	private final View deleteButton;
	private final View editButton;

	private final TextView nameText;
	private final View createDateHeader;
	private final TextView createDateText;
	private final View modifyDateHeader;
	private final TextView modifyDateText;

	private final ImageView thumbnailImage;
	protected ViewGroup detailsLayout;
	private final TextView titleText;
	protected final ProgressBar loadingProgress;
	protected final View noDetailsLayout;

	final AVGWalletActivity activity;
	protected com.ixvozo.vault.item2.VaultItem item;

	Thread loader;
	private View selectedView;

	/**
	 * Creates a new item view.
	 * 
	 * @param activity
	 *            activity that hosts the item view
	 */
	public ItemView(final AVGWalletActivity activity) {
		super(activity);
		this.activity = activity;

		activity.getLayoutInflater().inflate(R.layout.item, this);

		// get ui elements from layout and find navigation items
		View navBar = findViewById(R.id.nav_bar);
		clipboardButton = navBar.findViewById(R.id.clipboard);
		backButton = navBar.findViewById(R.id.nav_back);
		backButton.setVisibility(View.VISIBLE);
		((ImageView) backButton.findViewById(R.id.image)).setImageResource(R.drawable.navigation_previous_item);
		titleText = (TextView) backButton.findViewById(R.id.value);
		titleText.setTextColor(getResources().getColor(R.color.nav_col_enabled));
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackClicked(view);
			}
		});

		deleteButton = navBar.findViewById(R.id.nav_delete);
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(activity).setTitle(R.string.delete_item_prompt)
						.setMessage(R.string.delete_item_prompt_msg)
						.setPositiveButton(R.string.common_yes_txt, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteItem();
							}
						}).setNegativeButton(R.string.common_no_txt, null).setCancelable(true).create().show();
			}
		});

		shareButton = navBar.findViewById(R.id.nav_share);
		shareButton.setVisibility(View.VISIBLE);
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showShareDialog();
			}
		});

		editButton = navBar.findViewById(R.id.nav_edit);
		editButton.setVisibility(View.VISIBLE);
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refreshes the item list before the editor opens for the current item.
				activity.refreshItems();
				activity.editItem(getItem());
			}
		});

		// get UI elements
		nameText = (TextView) findViewById(R.id.name_txt);
		createDateHeader = findViewById(R.id.create_date_header);
		createDateText = (TextView) findViewById(R.id.create_date_txt);
		modifyDateHeader = findViewById(R.id.modify_date_header);
		modifyDateText = (TextView) findViewById(R.id.modify_date_txt);

		thumbnailImage = (ImageView) findViewById(R.id.thumbnail_img);
		detailsLayout = (ViewGroup) findViewById(R.id.details_lay);
		// Details start out hidden and empty, with the no-details layout shown, until setItem
		// fills them in.
		detailsLayout.setVisibility(View.GONE);
		detailsLayout.removeAllViews();

		loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
		noDetailsLayout = findViewById(R.id.no_details_lay);
		noDetailsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Removes the item details layout from the view.
	 */
	public void removeDetails() {
		// After this, detailsLayout is null. setItem, loadDetails and the loader callbacks then
		// finish the activity instead of touching the layout.
		if (detailsLayout != null) {
			removeView(detailsLayout);
			detailsLayout = null;
		}
	}

	/**
	 * Called when the back button is clicked.
	 * 
	 * @param view
	 *            view that received the click event
	 */
	protected void onBackClicked(View view) {
		activity.finish();
		activity.closeDetails();
		System.gc();
	}

	/**
	 * Called when the share button is clicked.
	 */
	final void showShareDialog() {
		new AlertDialog.Builder(getContext())
				.setNegativeButton(getContext().getString(R.string.common_cancel_txt),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(getContext().getString(R.string.common_ok_txt), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						shareByEmail();
					}
				}).setMessage(R.string.share_item_message).setTitle(R.string.share_item_title).show();
	}

	/**
	 * Shows the item creation and modification dates.
	 * 
	 * @param creationDate
	 *            creation date of the item
	 * @param modificationDate
	 *            modification date of the item
	 */
	private void showDates(Date creationDate, Date modificationDate) {
		// Without a creation date, neither date is shown. The modification date appears only when
		// it is strictly later than the creation date, so equal timestamps show just the creation
		// date.
		if (creationDate == null) {
			createDateHeader.setVisibility(View.GONE);
			createDateText.setVisibility(View.GONE);
			modifyDateHeader.setVisibility(View.GONE);
			modifyDateText.setVisibility(View.GONE);
		} else {
			String dateFormat = getResources().getString(R.string.item_date_format);
			createDateHeader.setVisibility(View.VISIBLE);
			createDateText.setVisibility(View.VISIBLE);
			createDateText.setText(DateFormat.format(dateFormat, creationDate));
			if (modificationDate == null || modificationDate.compareTo(creationDate) <= 0) {
				modifyDateHeader.setVisibility(View.GONE);
				modifyDateText.setVisibility(View.GONE);
			} else {
				modifyDateHeader.setVisibility(View.VISIBLE);
				modifyDateText.setVisibility(View.VISIBLE);
				modifyDateText.setText(DateFormat.format(dateFormat, modificationDate));
			}
		}
	}

	/**
	 * Shares the item by email.
	 */
	final void shareByEmail() {
		// If building the text or the attachments throws, the user is told and no chooser opens.
		String subject = item.name;
		String[] recipients = new String[] {};
		String text = "";
		ArrayList<Uri> attachments = null;
		try {
			text = item.toEmailText(activity.getResources());
			attachments = item.getAttachmentUris(activity);
			// The item text is sent both as the mail body and as a .txt attachment named after the
			// item.
			attachments.add(MediaFileUtils.createShareUri(getContext(), text.getBytes(), item.name, "txt"));
		} catch (Exception e) {
			Log.e("ItemView", "problems while creating item", e);
			Toast.makeText(activity, R.string.share_item_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
				.putExtra(Intent.EXTRA_EMAIL, recipients).putExtra(Intent.EXTRA_SUBJECT, subject)
				.putExtra(Intent.EXTRA_TEXT, text).putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivityForResult(Intent.createChooser(intent, getResources()
				.getString(R.string.share_item_email)), 11111);
	}

	/**
	 * Called when the deletion is confirmed. Deletes the item from the vault.
	 */
	final void deleteItem() {
		// Order: delete from storage, sync, drop the entry from the list by lookupKey, then
		// refresh. If any step throws, the later steps are skipped and the user is told.
		try {
			((AVGWalletApplication) activity.getApplication()).getWalletManager().deleteItemContent(item, null);
			new AVGWalletView(activity).syncIfAllowed();
			activity.removeItemFromList(item.lookupKey);
			activity.refreshItems();
		} catch (Exception e) {
			Log.e(ItemView.TAG, "Error deleting item " + item, e);
			Toast.makeText(activity, R.string.delete_item_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Gets the item being viewed.
	 * 
	 * @return the item
	 */
	public com.ixvozo.vault.item2.VaultItem getItem() {
		return item;
	}

	/**
	 * Loads the item with the given ID and displays it in the view.
	 * 
	 * @param id
	 *            ID of the item to display
	 */
	public void setItem(String id) {
		// If the load fails for any reason, including running out of memory, the view is cleared
		// and the activity finishes.
		try {
			setItem(((AVGWalletApplication) activity.getApplication()).getWalletManager().loadItem(id, null));
		} catch (OutOfMemoryError e) {
			Log.e(ItemView.TAG, "Error reading description of item id = " + id, e);
			setItem((com.ixvozo.vault.item2.VaultItem) null);
			activity.finish();
		} catch (Exception e) {
			Log.e(ItemView.TAG, "Error reading description of item id = " + id, e);
			setItem((com.ixvozo.vault.item2.VaultItem) null);
			activity.finish();
		}
	}

	/**
	 * Changes the item displayed in the view.
	 * 
	 * @param item
	 *            item to display
	 */
	public void setItem(com.ixvozo.vault.item2.VaultItem item) {
		// The item is stored before the layout check, so getItem returns it even when the activity
		// is finishing.
		this.item = item;

		if (detailsLayout == null) {
			activity.finish();
		} else {
			// Every call first resets to the no-details state. A null item, or one without a data
			// type, stays in that state.
			detailsLayout.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.GONE);
			noDetailsLayout.setVisibility(View.VISIBLE);

			if (item != null && item.dataType != null) {
				nameText.setText(item.name);
				showDates(item.creationDate, item.modificationDate);
				thumbnailImage.setImageBitmap(item.getThumbnail());
				// Clears the previous detail view so views do not stack when setItem runs again
				// after a load.
				detailsLayout.removeAllViews();
				switch (item.dataType) {
				case CREDITCARD:
					titleText.setText(R.string.item_cc_title);
					break;
				case LOGIN:
					titleText.setText(R.string.item_login_title);
					break;
				case NOTE:
					titleText.setText(R.string.item_note_title);
					break;
				case PICTURE:
					titleText.setText(R.string.item_picture_title);
					break;
				case OTHER:
					titleText.setText(R.string.item_file_title);
					break;
				case ID:
					titleText.setText(R.string.item_id_title);
					break;
				default:
					break;
				}
				// Only an instance of exactly VaultItem counts as a summary; any subclass is
				// treated as full details. Share stays hidden until the full item arrives.
				if (item.getClass().equals(com.ixvozo.vault.item2.VaultItem.class)) {
					// only the item summary is available, load the full details
					shareButton.setEnabled(false);
					shareButton.setVisibility(View.GONE);
					loadDetails();
				} else {
					shareButton.setEnabled(true);
					shareButton.setVisibility(View.VISIBLE);
					detailsLayout.setVisibility(View.VISIBLE);
					loadingProgress.setVisibility(View.GONE);
					noDetailsLayout.setVisibility(View.GONE);
					View detailsView;

					// Each cast relies on the data type matching the item's class; a mismatch
					// throws ClassCastException. The picture view gets no listener, so it has no
					// copy mode.
					switch (item.dataType) {

					case CREDITCARD:
						detailsView = new CreditCardView(activity, this,
								(com.ixvozo.vault.item2.CreditCardItem) item);
						detailsLayout.addView(detailsView);
						break;

					case LOGIN:
						detailsView = new LoginItemView(activity, this, (com.ixvozo.vault.item2.LoginItem) item);
						detailsLayout.addView(detailsView);
						break;

					case NOTE:
						detailsView = new SecretNoteItemView(activity, this, (com.ixvozo.vault.item2.SecretNote) item);
						detailsLayout.addView(detailsView);
						break;

					case PICTURE:
						detailsView = new PictureItemView(activity, (com.ixvozo.vault.item2.PictureItem) item);
						detailsLayout.addView(detailsView);
						break;

					case OTHER:
						detailsView = new FileItemView(activity, this, (com.ixvozo.vault.item2.OtherItem) item);
						detailsLayout.addView(detailsView);
						break;

					case ID:
						detailsView = new IdItemView(activity, this, (com.ixvozo.vault.item2.IdCardItem) item);
						detailsLayout.addView(detailsView);
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Loads the full item asynchronously.
	 */
	public void loadDetails() {
		if (detailsLayout == null) {
			activity.finish();
		} else if (item == null || item.dataType == null) {
			detailsLayout.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.GONE);
			noDetailsLayout.setVisibility(View.VISIBLE);
		} else {
			// An earlier loader is interrupted before a new one starts.
			if (loader != null) {
				loader.interrupt();
			}
			loader = new Thread(new Runnable() {
				com.ixvozo.vault.item2.VaultItem loadedItem = null;
				boolean outOfMemory = false;

				@Override
				public void run() {
					// show progress
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread, because removeDetails may have run
							// between posting and running.
							if (detailsLayout == null) {
								activity.finish();
							} else {
								detailsLayout.setVisibility(View.GONE);
								loadingProgress.setVisibility(View.VISIBLE);
								noDetailsLayout.setVisibility(View.GONE);
							}
						}
					});

					// load the full item
					try {
						loadedItem = ((AVGWalletApplication) activity.getApplication()).getWalletManager().loadItemData(
								item,

								new com.ixvozo.vault.cloudservice.ProgressListener2() {
									@Override
									public void onProgress(final long value, final long maxValue) {
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// The long values are cast to int, so values beyond
												// the int range do not keep their meaning.
												loadingProgress.setProgress((int) value);
												loadingProgress.setMax((int) maxValue);
											}
										});
									}
								});
					} catch (OutOfMemoryError e) {
						// Kept apart from other failures so the user sees an out-of-memory toast.
						// loadedItem stays null, so the no-details state is shown.
						outOfMemory = true;
					} catch (Exception e) {
						Log.e("ItemView", "Error reading details for item " + item, e);
					}
					// hide progress and display details
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (outOfMemory) {
								Toast.makeText(activity, R.string.out_of_memory_item, Toast.LENGTH_SHORT).show();
							}
							if (loadedItem == null) {
								if (detailsLayout == null) {
									activity.finish();
								} else {
									detailsLayout.setVisibility(View.GONE);
									loadingProgress.setVisibility(View.GONE);
									noDetailsLayout.setVisibility(View.VISIBLE);
								}
							} else {
								// Runs setItem again with the full item, which now takes the
								// branch that builds the detail view.
								setItem(loadedItem);
							}
						}
					});
					// Cleared on the worker thread, possibly before the UI runnable above has run.
					loader = null;
				}
			});
			loader.setPriority(Thread.NORM_PRIORITY);
			loader.start();
		}
	}

	/**
	 * Called when the user touches a field in the item so it can be copied to the clipboard. In copy mode, the
	 * navigation bar is replaced with the select bar.
	 * 
	 * @param label
	 *            label of the field
	 * @param value
	 *            value of the field to copy
	 * @param view
	 *            source view whose state is toggled
	 */
	public void enterCopyMode(final String label, final String value, final View view) {
		// Only one field is selected at a time; the previous one is deselected first. The nav
		// buttons are hidden until the clipboard button is pressed.
		if (selectedView != null) {
			selectedView.setSelected(false);
		}
		selectedView = view;
		final View navBar = findViewById(R.id.nav_bar);
		navBar.setBackgroundResource(R.drawable.cab_background_top_holo_dark);
		view.setSelected(true);
		backButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		editButton.setVisibility(View.GONE);

		clipboardButton.setVisibility(View.VISIBLE);
		// The listener is replaced on every call, so it always copies the value of the latest
		// selected field.
		clipboardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				// Below API level 11 only the text-only clipboard exists. From 11 on, ClipData
				// carries the label as well.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) activity
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(value);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
				}
				((AVGWalletApplication) activity.getApplication()).getWalletManager().setClipboardText(value);
				Toast.makeText(activity, getResources().getString(R.string.item_clipboard_copied, label),
						Toast.LENGTH_SHORT).show();
				backButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.VISIBLE);
				clipboardButton.setVisibility(View.GONE);
				// Replaces the copy-mode drawable set on entry and brings back the normal nav bar.
				navBar.setBackgroundColor(getResources().getColor(R.color.nav_background));
				view.setSelected(false);
			}
		});
	}
}
