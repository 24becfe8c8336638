/*
 * Builds the main wallet screen: it inflates the layout, adds an action-bar add button, links the
 * board to its indicator and manages a floating edit/delete panel. Board callbacks set
 * selectedItem and show or hide that panel, and a touch-down outside the panel hides it. Loading
 * items and saving moved items run on a single-thread executor. startExecutor must create that
 * executor before those calls, and release shuts it down. Results return to the UI thread through
 * post or runOnUiThread, and deletion runs in an AsyncTask.
 */
package com.ixvozo.vault.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletView;
import com.ixvozo.vault.R;
import com.ixvozo.vault.cloudservice.ProgressListener2;
import com.ixvozo.vault.item2.FileItem;
import com.ixvozo.vault.item2.VaultItem;
import com.ixvozo.vault.popup.ItemView;
import com.ixvozo.vault.popup.MenuItem;
import com.ixvozo.vault.popup.OnDoneListener;
import com.ixvozo.vault.popup.OnItemClickListener;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WalletMainView extends AVGWalletView {

	@SuppressLint("NewApi")
	public WalletMainView(final AVGWalletActivity activity){
		super(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View content = inflater.inflate(R.layout.main, null);
		setContent(content);

		// Children of the content frame may draw outside their own bounds and the frame's padding.
		final FrameLayout layout = (FrameLayout) findViewById(R.id.content_view);
		layout.setClipChildren(false);
		layout.setClipToPadding(false);

		addButton = new ImageView(activity);
		prependActionBarItem(addButton);
		addButton.setImageResource(R.drawable.content_new);
		addButton.setBackgroundResource(R.drawable.button_bg);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addNewItem();
			}
		});

		boardView =  (BoardView) findViewById(R.id.board);
		// Clicking an empty cell clears the selection. Selecting an empty cell opens the add
		// dialog for that exact screen, column and row.
		boardView.setListner(new BoardListener() {

			@Override
			public void onCellClicked(int screen, int column, int row) {
				selectedItem = null;
				setItemOptionsVisible(false);
			}

			@Override
			public void onCellSelected(int screen, int column, int row) {
				getActivity().showAddItemDialog(screen, column, row);
			}

			@Override
			public void onItemClicked(final VaultItem item) {
				getActivity().openItem(item);
			}

			@Override
			public void onItemSelected(VaultItem item) {
				// selectedItem must be set first, because setItemOptionsVisible positions the
				// panel from that item's cell.
				selectedItem = item;
				setItemOptionsVisible(true);
			}
			
			@Override
			public void onItemMoved(final VaultItem item) {
				// The moved item's new position is saved before syncing, so the sync picks
				// up the saved state.
				saveMovedItem(item);
				syncIfAllowed();
			}
		});

		boardIndicator = (BoardIndicatorView) findViewById(R.id.board_indicator);
		boardIndicator.setLinkedBoardView(boardView);

		itemOptionsLayout = (LinearLayout) findViewById(R.id.item_options_lay);
		itemOptionsLayout.setVisibility(View.INVISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			itemOptionsLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		deleteButton = findViewById(R.id.delete_item_btn);

		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// selectedItem is read only when the user confirms, so it is cleared after
				// deleteItemAsync has taken it.
				setItemOptionsVisible(false);
				new AlertDialog.Builder(getActivity())
				.setTitle( R.string.delete_item_prompt )
				.setMessage( R.string.delete_item_prompt_msg )
				.setPositiveButton(R.string.common_yes_txt, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The item leaves the board at once, its content is deleted in the
						// background, and then a sync is attempted.
						deleteItemAsync(selectedItem);
						selectedItem = null;
						syncIfAllowed();
					}
				})
				.setNegativeButton(R.string.common_no_txt, null)
				.setCancelable(true)
				.create().show();			

			}
		});

		editButton = findViewById(R.id.edit_item_btn);

		editButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setItemOptionsVisible(false);
				// editItem receives the item before the selection is cleared.
				getActivity().editItem(selectedItem);
				selectedItem = null;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is checked. The event is always passed to super, so the touch still
		// reaches the children after the panel hides.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if( isItemOptionsVisible() ) {
				// Check if we are touching outside of the item options panel if so hide it...
				float x = ev.getX();
				float y = ev.getY();
				// Walking up from the panel to this view and subtracting each ancestor's left and
				// top turns the touch into panel-local coordinates. For example, a touch at (100,
				// 300) with the panel at (40, 250) inside this view gives (60, 50). The loop
				// relies on the panel being a descendant of this view.
				View target = itemOptionsLayout;
				while (target != this) {
					x -= target.getLeft();
					y -= target.getTop();
					target = (View) target.getParent();
				}
				if ( x < 0 || x > itemOptionsLayout.getWidth() || y < 0 ||y > itemOptionsLayout.getHeight()) {
					setItemOptionsVisible(false);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Before the children draw, a selection whose item the board no longer shows is dropped.
		if (selectedItem != null) {
			if (boardView.isShown(selectedItem)) {
				float tlx = 0, tly = 0;
				View target = boardView;
				while (target != this) {
					tlx += target.getLeft();
					tly += target.getTop();
					target = (View) target.getParent();
				}
			}
			else {
				selectedItem = null;
			}
		}
		super.dispatchDraw(canvas);
	}

	void showFirstTimeTips()
	{
		List<FileItem> items = getApplication().getWalletManager().listItemFiles();
		// The tip appears only when the item file list is null or empty.
		boolean showTip = items == null || items.size() <= 0;

		if( showTip )
		{
			tipDialog = new ItemView(getContext());
			tipDialog.addMenuItem(new MenuItem(1, getContext().getString(R.string.add_item_first_time), getContext().getString(R.string.add_item_first_time2) ));
			tipDialog.setOnItemClickListener( new OnItemClickListener()
			{
				@Override
				public void onItemClick(ItemView itemView, int position,
						int itemId) {
					tipDialog.dismiss();
				}

			});

			tipDialog.setOnDoneListener(new OnDoneListener() {
				@Override
				public void onDone() {
					tipDialog.dismiss();
				}
			});

			// The tip popup opens 500 ms later, anchored at the add button, and tapping its entry
			// or finishing it dismisses it.
			postDelayed(new Runnable()
			{
				@Override
				public void run() {
					tipDialog.show(addButton);
				}
			}, 500);
		}
	}

	/* Implementation Details */

	public void addNewItem() {
		// Screens are scanned starting at the selected one and wrapping round, then rows, then
		// columns, and the add dialog opens at the first empty cell. With 3 screens and screen 2
		// selected, the order is 2, 0, 1. If every cell is taken, a "wallet full" toast is shown
		// instead.
		for (int si = 0; si != boardView.getNumberOfScreens(); ++si) {
			for (int row = 0; row != boardView.getNumberOfRows(); ++row) {
				for (int col = 0; col != boardView.getNumberOfColumns(); ++col) {
					int screen = (boardView.getSelectedScreen() + si) % boardView.getNumberOfScreens();
					if (boardView.itemAt(screen, col, row) == null) {
						getActivity().showAddItemDialog(screen, col, row);
						return;
					}
				}
			}
		}
		Toast.makeText(getContext(), R.string.main_view_wallet_full, Toast.LENGTH_SHORT).show();
	}

	public boolean isItemOptionsVisible() {
		return itemOptionsLayout.getVisibility() == View.VISIBLE;
	}

	public void setItemOptionsVisible(boolean visible) {
		// Nothing happens when the panel is already in the requested state, so its animation is
		// not replayed.
		if (visible != isItemOptionsVisible()) {
			itemOptionsLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			if( visible ){
				// Showing scales the panel from 0 to 1 around its horizontal centre and bottom
				// edge over 300 ms. Hiding fades it out over 300 ms.
				Animation a = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
				a.setDuration(300);
				itemOptionsLayout.startAnimation(a);
			}
			else{
				Animation a = new AlphaAnimation(1, 0);
				a.setDuration(300);
				itemOptionsLayout.startAnimation(a);			
			}
			// The panel is repositioned on both show and hide while the selected item is on
			// screen; otherwise the selection is dropped.
			if( boardView.isShown(this.selectedItem) ){
				// x is the horizontal centre of the item's cell. y is the cell top plus half the
				// difference between the total item height and the item height.
				float x = boardView.getLeftMargin() + boardView.getColumnX( this.selectedItem ) + boardView.getItemTotalWidth() / 2.0f;
				float y = boardView.getTopMargin() + boardView.getRowY( this.selectedItem ) + (boardView.getItemTotalHeight() -boardView.getItemHeight()) / 2.0f  ;
				showItemOptionsAt( x, y );
			}
			else
				selectedItem = null;
		}
	}

	public void showItemOptionsAt(float x, float y) {
		// The margins are worked out in lp and then copied onto the panel's own RelativeLayout
		// params.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 51.0f);
		// The panel is centred on x, then pushed right to at least 0 and left to at most the view
		// width minus its width. With a 200 px panel in a 480 px view, x=50 gives 0 and x=450
		// gives min(350, 280) = 280.
		int minLeft = (int) Math.max(0, x - 0.5f * itemOptionsLayout.getWidth());
		int maxLeft = Math.min(minLeft, getWidth() - itemOptionsLayout.getWidth());
		lp.leftMargin = maxLeft;
		final float scale = getResources().getDisplayMetrics().density;
		// If there is room above y, the panel's bottom edge sits at y. Otherwise its top goes one
		// item height below y. Each case picks a matching background set.
		if (y > itemOptionsLayout.getHeight()) {
			lp.topMargin =
					Math.round(y - itemOptionsLayout.getHeight() + 0);
			setItemOptionLayoutTop (x );
		}else {
			lp.topMargin = Math.round(boardView.getItemHeight() + y);
			setItemOptionLayoutBottom (x );
		}

		// The panel's actual params must be RelativeLayout params, or this cast fails.
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) itemOptionsLayout.getLayoutParams();
		rlp.leftMargin = lp.leftMargin;
		rlp.topMargin = lp.topMargin;
		rlp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		rlp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		itemOptionsLayout.setLayoutParams(rlp);
		itemOptionsLayout.requestLayout();
	}
	private void setItemOptionLayoutTop(  float x ){
		// The left or right variant is chosen when x lies within 0.6 of the two buttons' combined
		// width of that edge. With buttons 80 + 80, the threshold is 96, so x=90 picks the left
		// background.
		float buttonsWidth = deleteButton.getWidth() + editButton.getWidth();
		float marginFactor = 0.6f;
		if( x < marginFactor * buttonsWidth )
			itemOptionsLayout.setBackgroundResource( R.drawable.popup_left );
		else if( (getWidth() - x) < marginFactor * buttonsWidth )
			itemOptionsLayout.setBackgroundResource( R.drawable.popup_right );
		else
			itemOptionsLayout.setBackgroundResource( R.drawable.popup );
	}

	/**
	 * Uses the same 0.6 thresholds as the above-item case, but picks the "down" backgrounds.
	 */
	private void setItemOptionLayoutBottom(float x){
		float buttonsWidth = deleteButton.getWidth() + editButton.getWidth();
		final float marginFactor = 0.6f;
		if( x < marginFactor * buttonsWidth )
			itemOptionsLayout.setBackgroundResource( R.drawable.popup_left_down );
		else if( (getWidth() - x) < marginFactor * buttonsWidth )
			itemOptionsLayout.setBackgroundResource( R.drawable.popup_right_down );
		else
			itemOptionsLayout.setBackgroundResource( R.drawable.popup_down );
	}

	public void setItems(List<VaultItem> items) {
		// Items not already on the board are marked new before the list is replaced; contains
		// relies on VaultItem equality. A null list marks nothing and is still passed to the
		// board.
		final Collection<VaultItem> prevItems = boardView.getItems();
		if (items != null) {
			for (final VaultItem item : items) {
				if (!prevItems.contains(item)) {
					boardView.markNewItem(item);
				}
			}
		}
		boardView.setItems(items);
	}

	public void startExecutor() {
		// A single thread makes background jobs run one at a time, in the order they were
		// submitted. decryptItem, decryptAllItems and the moved-item save all submit here, so this
		// must run first.
		backgroundExecutor = Executors.newSingleThreadExecutor();
	}

	public void release() {
		// After shutdown the field is null, so no work can be submitted until startExecutor runs
		// again.
		if (backgroundExecutor != null) {
			backgroundExecutor.shutdown();
			backgroundExecutor = null;
		}
		if (boardView != null) {
			boardView.recycle();
		}
	}

	public void decryptItem(final String lookupKey) {
		backgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// On the executor, the item is checked and loaded. Any Exception or
				// OutOfMemoryError is logged and the item is skipped.
				if (getApplication().getWalletManager().isItemValid(lookupKey)) {
					try {
						final VaultItem item = getApplication().getWalletManager().loadItem(lookupKey, null);
						if (item != null) {
							post(new Runnable() {
								@Override
								public void run() {
									// A false result means the board does not hold the item, so it
									// is added.
									if (!boardView.bringToFront(item)) {
										boardView.addItem( item );	
									}
								}
							});
						}
					}
					catch (Exception e) {
						Log.e("asd", "Can't decrypt item " + lookupKey, e);
					}
					catch (java.lang.OutOfMemoryError e) {
						Log.e("asd", "Can't decrypt item " + lookupKey, e);
					}
				}
			}
		});
	}

	public void decryptAllItems() {
		// The dialog cannot be cancelled and shows 0 of 1 until the first progress callback.
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(R.string.cloud_sync_decrypting);
		dialog.setMessage(getResources().getString(R.string.please_wait));
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setProgress(0);
		dialog.setMax(1);
		dialog.setCancelable(false);
		dialog.show();

		backgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final List<VaultItem> items = getApplication().getWalletManager().loadAllItems(new ProgressListener2() {
						@Override
						public void onProgress(long done, long total) {
							// The total is applied first so the dialog does not clamp the value to
							// its old max; the values are cast from long to int.
							dialog.setMax((int)total);
							dialog.setProgress((int)done);
						}
					});
					// Both the dismiss and setItems run on the UI thread. An
					// IllegalArgumentException from dismiss is ignored, so setItems still runs.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								dialog.dismiss();
							}
							catch (IllegalArgumentException e) {
							}
							setItems(items);
						}
					});
				}
				catch (java.lang.OutOfMemoryError e) {
					Log.e("asd", "Can't decrypt items", e);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Toast.makeText(getActivity(), R.string.items_decrypt_error, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	private void saveMovedItem(final VaultItem item) {
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(R.string.cloud_sync_decrypting);
		dialog.setMessage(getResources().getString(R.string.please_wait));
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setProgress(0);
		dialog.setMax(1);
		dialog.setCancelable(false);
		dialog.show();

		backgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Timestamps taken around the save measure how long it took.
					final long startMs = VaultItem.currentTimestamp().getTime();
					getApplication().getWalletManager().saveItem(item, true, null);
					// After the save, progress shows 1 of 2.
					dialog.setMax(2);
					dialog.setProgress(1);
					final long endMs = VaultItem.currentTimestamp().getTime();
					// Keep the progress dialog visible for at least 250 ms
					// The sleep is only as long as needed to reach 250 ms; a 100 ms save sleeps
					// 150 ms.
					if (endMs - startMs < 250) {
						Thread.sleep(startMs + 250 - endMs);
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								dialog.dismiss();
							}
							catch (IllegalArgumentException e) {
							}
						}
					});
				}
				catch (Exception e) {
					Log.e("MainView", "Problems saving moved item " + item, e);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Toast.makeText(getActivity(), R.string.save_item_fail, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	private void deleteItemAsync(final VaultItem item) {
		// The board removal happens before the background delete and is not undone if deletion
		// fails.
		boardView.removeItem(item);
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				// deleteItem returns true unless deleteItemContent throws.
				return deleteItem((Void[])params);
			}
			@Override
			protected void onPostExecute(Object result) {
				onItemDeleted((Boolean)result);
			}
			protected Boolean deleteItem(Void... params) {
				boolean result = true;
				try {
					getApplication().getWalletManager().deleteItemContent(item, null);
				}
				catch (Exception e) {
					Log.e("MainView", "Problems deleting item " + item, e);
					result = false;
				}
				return result;
			}
			protected void onItemDeleted(Boolean result) {
				// Only a successful deletion broadcasts the item's lookupKey.
				if (result) {
					getActivity().broadcastItemDeleted(item.lookupKey);
				}
			}
		}.execute(new Void[0]);
	}

	/**
	 * Null before startExecutor runs and after release.
	 */
	ExecutorService backgroundExecutor;
	final BoardView boardView;
	private final BoardIndicatorView boardIndicator;
	ImageView addButton;
	ItemView tipDialog;
	private final LinearLayout itemOptionsLayout;
	private final View editButton, deleteButton;
	/**
	 * The item whose options panel applies, or null when nothing is selected.
	 */
	VaultItem selectedItem;
}
