/*
 * Lays out vault items on a paged grid of three screens, each six by six cells. It animates items
 * toward their cells and lets the user scroll between screens, tap, long-press and drag items to
 * new cells. Callers add, move or mark items for removal; each change updates per-item animation
 * state in an insertion-ordered map and starts a three-second window during which every draw
 * requests another. dispatchTouchEvent feeds handleTouch, which sets the press, scroll and drag
 * flags that drawBoard reads each frame to fire long-press callbacks, edge-scroll and ease the
 * scroll. Drawing caches one grid bitmap and one item bitmap per screen, allocated in
 * onSizeChanged, which must run before the first real draw.
 */
package com.ixvozo.vault.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;
import com.ixvozo.vault.item2.ItemType;
import com.ixvozo.vault.item2.VaultItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BoardView extends FrameLayout {

	/**
	 * Animated drawing state of one item: centre position in board coordinates spanning all
	 * screens, scale and alpha that step toward targets, and inited, which stays false until the
	 * first frame snaps the item to its cell instead of easing it there.
	 */
	private class ItemState {
		float x;
		float y;
		float scale;
		float alpha;
		boolean inited;
	}

	private static final String TAG = BoardView.class.getSimpleName();

	/**
	 * Time of the previous dispatched touch event, used only to derive the elapsed seconds handed
	 * to handleTouch.
	 */
	private long lastEventMs;

	/**
	 * Shared scratch rectangle and paints, static so every instance and every draw reuses them;
	 * sharedPaint's colour and text settings are overwritten before each use.
	 */
	private static final RectF tmpRect = new RectF();
	private static final Paint sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG);
	private static final Paint bitmapPaint = new Paint();
	/**
	 * Every item the view knows about, including those fading out; insertion order is draw order,
	 * so later entries paint over earlier ones.
	 */
	private final Map<VaultItem, ItemState> itemStates = new LinkedHashMap<VaultItem, ItemState>();
	/**
	 * Items shrinking to nothing; drawBoard deletes them from itemStates once their scale reaches
	 * 0.01 or less, and getItems, itemAt and itemAtPoint skip them meanwhile.
	 */
	private final HashSet<VaultItem> pendingRemoval = new HashSet<VaultItem>();

	private BoardListener listener;

	private float density;
	/**
	 * pressTimeMs is when the finger went down; it is set to Long.MAX_VALUE once a drag or long
	 * press consumes the press, so the time checks cannot fire again. downX/downY hold the press
	 * point and prevX/prevY the last move point, in view coordinates.
	 */
	private long pressTimeMs;
	private float touchX;
	private float touchY;
	private float downX;
	private float downY;
	private float prevX;
	private float prevY;
	/**
	 * True from ACTION_DOWN until the press becomes a drag or long press, or ends; a tap, long
	 * press, scroll or drag can only begin while it is set.
	 */
	private boolean touchPending;

	/**
	 * Offset from the dragged item's centre to the finger, kept so the item does not jump under
	 * the finger when the drag starts.
	 */
	private float grabX;
	private float grabY;

	private boolean isDraggingItem;
	private boolean isScrolling;
	private VaultItem selectedItem;
	private int selectedScreen;
	/**
	 * Scroll in pixels across the screens laid side by side; scrollX equal to selectedScreen *
	 * boardWidth shows that screen exactly. scrollY is forced to zero each frame.
	 */
	private float scrollX;
	private float scrollY;

	/**
	 * Whether this press has already buzzed; reset to none on each ACTION_DOWN.
	 */
	private VibrateMode vibrateMode;

	private static final long animationStepMs = 20;
	private static final long idleFrameMs = 50;
	/**
	 * Wall-clock millisecond up to which drawBoard keeps invalidating; set by startAnimation.
	 */
	private long animateUntil;
	/**
	 * Time of the previous drawBoard frame; the gap drives scroll easing, scale and alpha steps
	 * and edge scrolling.
	 */
	private long lastDrawMs;

	/**
	 * Rounded square drawn behind each grid cell, iconSize on a side; set to null on size or
	 * orientation changes so the next draw rebuilds it.
	 */
	private Bitmap itemBackground;

	/**
	 * Decoded once and drawn over items whose icon type is custom.
	 */
	private Bitmap overlayBitmap;

	/**
	 * Equals the view width, so one screen of the board is one view width.
	 */
	private int boardWidth;

	/**
	 * View height minus the board indicator strip.
	 */
	private int boardAreaHeight;

	/**
	 * Side of the square grid, the smaller of boardWidth and boardAreaHeight.
	 */
	private int boardSize;

	/**
	 * Layout metrics derived in onSizeChanged: the margins centre the square grid in the board
	 * area, cells are boardSize/6 each way, and items are no larger than the cell or the thumbnail
	 * dimension.
	 */
	private float leftMargin;
	private float topMargin;
	private float itemInsetX;
	private float itemInsetY;
	private float cellWidth;
	private float cellHeight;
	private float itemWidth;
	private float itemHeight;
	private int iconSize;

	/**
	 * Grid of cell backgrounds one screen wide, reused for all three screens since they look
	 * alike; boardRendered false forces drawGrid into it.
	 */
	private Bitmap boardBitmap;
	private boolean boardRendered;

	/**
	 * One transparent bitmap per screen holding that screen's items, redrawn by drawScreen when
	 * the matching screenRendered flag is false.
	 */
	private Bitmap[] screenBitmaps;
	private boolean[] screenRendered;

	/**
	 * Reused each frame: boardRect is the visible window in board coordinates, screenRect the part
	 * of the view it covers, and srcRect/dstRect the copy for one screen.
	 */
	Rect boardRect = new Rect();
	Rect screenRect = new Rect();
	Rect srcRect = new Rect();
	Rect dstRect = new Rect();
	boolean[] screenVisible = new boolean[3];
	private Time time = new Time();
	/**
	 * Index of the pointer followed when several touch the view.
	 */
	private int activePointer;
	/**
	 * Orientation seen at the last draw; a change drops the cached backgrounds and marks all
	 * caches stale.
	 */
	private boolean isPortrait = false;

	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	}

	public BoardView(Context context) {
		super(context);
		init();
	}

	/**
	 * Frees the native pixel memory of every cached bitmap and drops the references; onSizeChanged
	 * creates the grid and screen bitmaps again and drawBoard the background and overlay.
	 */
	public void recycle() {

		if (boardBitmap != null) {
			boardBitmap.recycle();
			boardBitmap = null;
		}

		if (screenBitmaps != null) {
			for (Bitmap screenBmp : screenBitmaps) {
				screenBmp.recycle();
			}
			screenBitmaps = null;
		}

		if (itemBackground != null) {
			itemBackground.recycle();
			itemBackground = null;
		}
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}

	}

	/**
	 * Returns a new set of the shown items without those fading out; being a HashSet it has no set
	 * order, and changing it leaves the view alone.
	 */
	public Collection<VaultItem> getItems() {
		HashSet<VaultItem> items = new HashSet<VaultItem>();
		Set<VaultItem> stateKeys = itemStates.keySet();

		items.addAll(stateKeys);
		items.removeAll(pendingRemoval);

		return items;
	}

	/**
	 * Replaces the shown set: items missing from the new collection start fading out, every given
	 * item goes through addItem, which may shift it to a free cell, and null clears all state at
	 * once with no animation. A selected item that is no longer present ends any drag.
	 */
	public void setItems(Collection<VaultItem> items) {

		if (selectedItem != null && (items == null || !items.contains(selectedItem))) {
			isDraggingItem = false;
			selectedItem = null;
		}

		if (items == null) {
			itemStates.clear();
		} else {

			// Only marks items here; the actual removal from itemStates happens later in
			// drawBoard, so the map is not changed while being iterated.
			for (VaultItem item : itemStates.keySet()) {
				if (!pendingRemoval.contains(item) && (items == null || !items.contains(item))) {
					markForRemoval(item);
				}
			}
			if(items!=null){
			    for (VaultItem item : items) {
				    addItem(item);
			    }
		    }
			
			startAnimation(3.0f);
		}

	}

	/**
	 * Linear search over live items by their stored page, column and row, not by animated
	 * position; returns the first match in draw order, or null.
	 */
	public VaultItem itemAt(int screen, int column, int row) {

		for (VaultItem item : itemStates.keySet()) {
			if (pendingRemoval.contains(item))
				continue;

			if (item.page == screen && item.column == column && item.row == row) {
				return item;
			}
		}

		return null;
	}

	public boolean isShown(VaultItem item) {
		return itemStates.keySet().contains(item) && !pendingRemoval.contains(item);
	}

	/**
	 * Returns false when the item is unknown. All screen caches are marked stale because the
	 * overlap order changed.
	 */
	public boolean bringToFront(VaultItem item) {
		Set<VaultItem> stateKeys = itemStates.keySet();

		if (stateKeys.contains(item)) {
			ItemState state = itemStates.get(item);
			// Removing and re-putting the key moves it to the end of the insertion-ordered map, so
			// it is drawn last.
			itemStates.remove(item);
			itemStates.put(item, state);
			markScreensDirty(-1);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Places newItem at its stored cell or, if another item holds it, at the next free cell in
	 * reading order, wrapping row to row, screen to screen and past the last screen back to screen
	 * 0, cell 0. For example, with screen 0, column 5, row 2 taken, the next try is column 0, row
	 * 3. Fails when the board is full or the search returns to the starting cell. An item moved
	 * this way is saved through the application's wallet manager.
	 */
	public boolean addItem(VaultItem newItem) {

		markScreensDirty(-1);

		// Capacity is 3 * 6 * 6 = 108 cells; the count leaves out items fading out, and itemAt
		// ignores them too, so their cells can be reused at once.
		if (getItems().size() >= getNumberOfRows() * getNumberOfColumns() * getNumberOfScreens()) {
			// no free cell is left on the board
			return false;
		}

		int origScreen = newItem.page;
		int origcolumn = newItem.column;
		int origRow = newItem.row;

		boolean itemwasMoved = false;

		boolean canAddToFirstScreenOnly = false;

		VaultItem occupyingItem = itemAt(newItem.page, newItem.column, newItem.row);
		// equals rather than identity, so an item already sitting in its own cell is not pushed
		// away.
		while (occupyingItem != null && !occupyingItem.equals(newItem)) {

			newItem.column++;

			if (newItem.column >= getNumberOfColumns()) {
				newItem.column -= getNumberOfColumns();
				newItem.row++;
			}

			if (newItem.row >= getNumberOfRows()) {
				newItem.row -= getNumberOfRows();
				newItem.page++;
			}

			if (newItem.page >= getNumberOfScreens() && !canAddToFirstScreenOnly) {
				// wrap back from the start give it a second chance
				newItem.page -= getNumberOfScreens();
				newItem.column = 0;
				newItem.row = 0;
			}

			// Returning to the starting cell ends the search without placing the item.
			if (origScreen == newItem.page && origcolumn == newItem.column && origRow == newItem.row) {
				return false;
			}

			occupyingItem = itemAt(newItem.page, newItem.column, newItem.row);
			itemwasMoved = true;
		}

		// Re-inserting moves the item to the end of the map's iteration order. Any existing
		// animation state is kept rather than restarted; an item still fading out is taken back.
		pendingRemoval.remove(newItem);
		if (isShown(newItem)) {
			ItemState state = itemStates.get(newItem);
			itemStates.remove(newItem);
			itemStates.put(newItem, state);
		} else {
			itemStates.put(newItem, new ItemState());
		}

		// Any failure here, including a context that is not an Activity, is caught and printed,
		// and the item stays placed in the view.
		if (itemwasMoved) {
			try {
				((AVGWalletApplication) ((Activity) getContext()).getApplication())
						.getWalletManager().saveItem(newItem, true, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		startAnimation(3.0f);

		return true;
	}

	/**
	 * Clears the rendered flags so the next draw repaints the cached
	 * screen bitmaps. A negative or out-of-range index repaints every screen. The guard on
	 * screenRendered covers calls made before onSizeChanged has allocated the arrays.
	 */
	private void markScreensDirty(int screen) {
		boolean cleanAll = screen < 0 || screen >= getNumberOfScreens();

		if (!cleanAll) {
			// A single valid index assumes screenRendered is already allocated; only the all-screens
			// branch tolerates a null array.
			screenRendered[screen] = false;
		} else {
			for (int i = 0; i < getNumberOfScreens(); i++) {
				if (screenRendered != null && screenRendered.length > i) {
					screenRendered[i] = false;
				}
			}
		}

		invalidate();
	}

	/**
	 * Nothing to record: addItem gives an item new to the board a fresh state whose scale grows
	 * from zero, which is what sets additions apart.
	 */
	public void markNewItem(VaultItem item) {
	}

	/**
	 * The item stays in itemStates and keeps being drawn while its scale steps to zero; drawBoard
	 * then drops it, and addItem can take it back before that.
	 */
	public void markForRemoval(VaultItem item) {
		pendingRemoval.add(item);

		startAnimation(3.0f);
	}

	/**
	 * Drops the item at once with no fade; pendingRemoval is left as is, so any entry there is
	 * cleared by drawBoard's sweep.
	 */
	public void removeItem(VaultItem item) {
		itemStates.remove(item);
		markScreensDirty(-1);
	}

	/**
	 * Writes the new cell into the item, moves it to the end of the draw order and tells the
	 * listener; its animated position then eases from where it was. The cell is not checked for
	 * another occupant here; moveItemTo does that for drops.
	 */
	public void moveItem(VaultItem item, int screen, int column, int row) {

		ItemState state = itemStates.get(item);
		itemStates.remove(item);
		item.page = screen;
		item.column = column;
		item.row = row;
		itemStates.put(item, state);

		if (listener != null) {
			listener.onItemMoved(item);
		}

		startAnimation(3.0f);
	}

	public BoardListener getListener() {
		return listener;
	}

	/**
	 * Replaces the single listener; null turns off every callback.
	 */
	public void setListner(BoardListener listner) {
		this.listener = listner;
	}

	/**
	 * The grid size is fixed at three screens of six by six; screenVisible's length and the clamps
	 * match these values.
	 */
	public int getNumberOfScreens() {
		return 3;
	}

	public int getNumberOfColumns() {
		return 6;
	}

	public int getNumberOfRows() {
		return 6;
	}

	public int getSelectedScreen() {
		return selectedScreen;
	}

	/**
	 * Out-of-range indexes are ignored; the scroll eases toward the new screen over the following
	 * frames.
	 */
	public void setSelectedScreen(int screen) {
		if (screen >= 0 && screen < getNumberOfScreens()) {
			this.selectedScreen = screen;
			startAnimation(3.0f);
		}
	}

	/**
	 * Scroll position measured in screens, for example 1.5 when halfway between the second and
	 * third screen.
	 */
	public float getFuzzySelectedScreen() {
		return scrollX / getWidth();
	}

	/**
	 * Takes all touch input itself rather than passing it to children, except for an event with no
	 * pointers. With several pointers it follows one: when a pointer goes down it picks any
	 * pointer within 5 px of the current touch point, and when a pointer lifts it switches to the
	 * first other pointer and resets prevX/prevY so the scroll delta does not jump.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		long ms = System.currentTimeMillis();

		float dt = 0.001f * (ms - lastEventMs);
		lastEventMs = ms;

		// Any touch restarts the three-second animation window so the next frames render.
		startAnimation(3.0f);

		boolean result = false;

		if (event.getPointerCount() == 1) {
			touchX = event.getX();
			touchY = event.getY();

			result = handleTouch(dt, event.getAction(), touchX, touchY);
		} else if (event.getPointerCount() > 1) {
			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
				for (int i = 0; i != event.getPointerCount(); i++) {
					if (hypot(touchX - event.getX(i), touchY - event.getY(i)) <= 5) {
						activePointer = i;
						break;
					}
				}
			}

			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				for (int i = 0; i != event.getPointerCount(); i++) {
					if (i != event.getActionIndex()) {
						activePointer = i;
						prevX = event.getX(i);
						prevY = event.getY(i);
						touchX = prevX;
						touchY = prevY;
						break;
					}
				}
			}

			touchX = event.getX(activePointer);
			touchY = event.getY(activePointer);

			result = handleTouch(dt, event.getAction(), touchX, touchY);
		} else {
			result = super.dispatchTouchEvent(event);
		}

		return result;
	}

	/**
	 * Handles one press. ACTION_DOWN arms touchPending; ACTION_MOVE past 15 px from the press
	 * point turns the press into an item drag when an item lies under the press point and either
	 * 200 ms have passed or the motion is more vertical than horizontal, else into a scroll;
	 * ACTION_UP or CANCEL ends it. Always returns true so the view keeps getting the gesture.
	 */
	private boolean handleTouch(float dt, int action, float x, float y) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchPending = true;
			pressTimeMs = System.currentTimeMillis();
			downX = prevX = x;
			downY = prevY = y;
			vibrateMode = VibrateMode.VIBRATE_NONE;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release within 15 px of the press point, with no scroll or drag started, counts as
			// a tap. The tap reports either the item or the empty cell under it. A cancel fires
			// neither a tap nor a drop.
			if (action == MotionEvent.ACTION_UP && touchPending && !isScrolling && !isDraggingItem && hypot(x - downX, y - downY) < 15) {
				VaultItem item = itemAtPoint(x + scrollX, y + scrollY);
				if (item != null) {
					notifyItemClicked(item);
				} else {
					notifyCellClicked(x + scrollX, y + scrollY);
				}
			}
			if (action == MotionEvent.ACTION_UP && isDraggingItem && selectedItem != null) {
				moveItemTo(selectedItem, x + scrollX, y + scrollY);
			}
			// vdx is the swipe speed in px/s, positive toward later screens. For example,
			// releasing 150 px left of the press after 200 ms gives vdx = 750, above 500, so the
			// next screen is chosen. Without a fling the screen changes only if the scroll passed
			// half a screen beyond the selected one; either way it moves by one screen at most.
			if (isScrolling) {
				float vdx = -(x - downX) / (0.001f * (System.currentTimeMillis() - pressTimeMs));
				if (vdx < -500 || scrollX + 0.5f * getWidth() < selectedScreen * getWidth()) {
					if (selectedScreen > 0) {
						selectedScreen--;
					}

				} else if (vdx > 500
						|| scrollX - 0.5f * getWidth() > selectedScreen * getWidth()) {
					if (selectedScreen < (getNumberOfScreens() - 1)) {
						selectedScreen++;
					}
				}
			}
			selectedItem = null;
			isDraggingItem = false;
			isScrolling = false;
			touchPending = false;
			// With selectedItem now null, drawDraggedItem stops drawing the drop highlight.
			downY = downX = prevY = prevX = touchY = touchX = 0f;

			markScreensDirty(-1);

			break;
		case MotionEvent.ACTION_MOVE:
			float dx = x - downX;
			float dy = y - downY;
			float dist = hypot(dx, dy);
			float mdx = x - prevX;
			float mdy = y - prevY;
			prevX = x;
			prevY = y;

			// The drag check comes first so an item under a slow or vertical press is picked up
			// rather than scrolled; with no item there, the next check turns the same press into a
			// scroll.
			if (touchPending && !isScrolling && !isDraggingItem && dist > 15.0f
					&& (System.currentTimeMillis() - pressTimeMs > 200 || abs(dx) < abs(dy))) {
				selectedItem = itemAtPoint(downX + scrollX, downY + scrollY);
				if (selectedItem != null) {
					markScreensDirty(-1);
					isDraggingItem = true;
					ItemState state = itemStates.get(selectedItem);
					// Grab offsets are in board coordinates, relative to the item's current
					// animated centre.
					grabX = (downX + scrollX) - state.x;
					grabY = (downY + scrollY) - state.y;
					touchPending = false;
					pressTimeMs = Long.MAX_VALUE;
				}
			}

			if (touchPending && !isScrolling && !isDraggingItem && dist > 15.0f) {
				isScrolling = true;
			}

			// scrollY changes too, but drawBoard resets it to zero each frame, so only horizontal
			// scrolling shows.
			if (isScrolling) {
				scrollX -= mdx;
				scrollY -= mdy;
			}

			break;
		}

		return true;
	}

	private void notifyItemClicked(VaultItem item) {
		if (listener != null) {
			listener.onItemClicked(item);
		}
	}

	private void notifyItemSelected(VaultItem item) {
		if (listener != null) {
			listener.onItemSelected(item);
		}
	}

	/**
	 * Hit test in board coordinates, where screen n starts at n times the view width. It uses each
	 * item's animated centre and a full cell around it, so an item still easing in is hit where it
	 * is drawn. The first live item in draw order wins, which is the one painted underneath when
	 * two overlap.
	 */
	private VaultItem itemAtPoint(float x, float y) {
		if (x < 0 || y < 0 || x > 3 * getWidth() || y > getHeight()) {
			return null;
		}

		Set<VaultItem> stateKeys = itemStates.keySet();

		for (VaultItem item : stateKeys) {
			if (pendingRemoval.contains(item))
				continue;

			ItemState state = itemStates.get(item);
			if (x > state.x - cellWidth * 0.5f && x < state.x + cellWidth * 0.5f) {
				if (y > state.y - cellHeight * 0.5f && y < state.y + cellHeight * 0.5f) {
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Maps a drop point in board coordinates to a screen, column and row, each clamped into range.
	 * Example: width 480, leftMargin 0, cellWidth 80 and x 1000 give screen 2 and column (1000 -
	 * 960) / 80 = 0. Any live occupant, the dragged item included, cancels the drop and the item
	 * eases back to its old cell.
	 */
	private void moveItemTo(VaultItem item, float x, float y) {

		int screen = (int) clamp(0, (x / boardWidth), getNumberOfScreens() - 1);
		int column = (int) clamp(0, (x - leftMargin - boardWidth * screen) / cellWidth,
				getNumberOfColumns() - 1);
		int row = (int) clamp(0, (y - topMargin) / cellHeight, getNumberOfRows() - 1);

		Set<VaultItem> stateKeys = itemStates.keySet();
		for (VaultItem i : stateKeys) {
			if (pendingRemoval.contains(i))
				continue;
			if (i.page == screen && i.column == column && i.row == row) {
				return;
			}
		}

		selectedScreen = screen;
		moveItem(item, screen, column, row);
	}

	/**
	 * Same cell mapping as moveItemTo, since (boardWidth - boardSize) * 0.5 equals leftMargin;
	 * clamping means a tap in the margins reports the nearest edge cell.
	 */
	private void notifyCellClicked(float x, float y) {
		int screen = (int) clamp(0, (x / boardWidth), getNumberOfScreens() - 1);
		int column = (int) clamp(0, (x - (boardWidth * screen) - (boardWidth - boardSize) * 0.5f)
				/ cellWidth, getNumberOfColumns() - 1);
		int row = (int) clamp(0, (y - topMargin) / cellHeight, getNumberOfRows() - 1);

		if (listener != null) {
			listener.onCellClicked(screen, column, row);
		}
	}

	/**
	 * Long-press counterpart of notifyCellClicked, using the same cell mapping.
	 */
	private void notifyCellSelected(float x, float y) {
		int screen = (int) clamp(0, (x / boardWidth), getNumberOfScreens() - 1);
		int column = (int) clamp(0, (x - (boardWidth * screen) - (boardWidth - boardSize) * 0.5f)
				/ cellWidth, getNumberOfColumns() - 1);
		int row = (int) clamp(0, (y - topMargin) / cellHeight, getNumberOfRows() - 1);

		if (listener != null) {
			listener.onCellSelected(screen, column, row);
		}
	}

	private boolean isAnimating() {
		time.setToNow();
		return animateUntil > time.toMillis(true);
	}

	/**
	 * Sets the window to maxSeconds from now, replacing any longer one; every caller passes 3.
	 */
	private void startAnimation(float maxSeconds) {
		time.setToNow();
		animateUntil = time.toMillis(true) + (int) (1000 * maxSeconds);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
	}

	/**
	 * The board is painted after the children, so it appears above any child views.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {

		super.dispatchDraw(canvas);
		drawBoard(canvas);
	}

	private void drawBoard(Canvas canvas) {

		int orientation = getContext().getResources().getConfiguration().orientation;

		if (isPortrait != (orientation == Configuration.ORIENTATION_PORTRAIT)) {
			isPortrait = !isPortrait;

			itemBackground = null;

			// reset all bitmaps since we need to draw them in the right scale

			boardRendered = false;
			// Only the flags are reset here; the bitmaps keep their size until onSizeChanged
			// allocates new ones.
			for (int i = 0; i != getNumberOfScreens(); i++)
				screenRendered[i] = false;
		}

		// In a layout editor the view only paints its background and a placeholder label, white
		// text over a one-pixel black shadow.
		if (isInEditMode()) {
			Drawable background = getBackground();
			if (background != null) {
				background.setBounds(0, 0, getWidth(), getHeight());
				background.draw(canvas);
			}

			sharedPaint.setTextSize(20);
			sharedPaint.setColor(Color.BLACK);
			canvas.drawText("BoardView", 11, 21, sharedPaint);
			sharedPaint.setColor(Color.WHITE);
			canvas.drawText("BoardView", 10, 20, sharedPaint);
		} else {
			long ms = System.currentTimeMillis();
			float dt = 0.001f * (ms - lastDrawMs);
			lastDrawMs = ms;

			// Requesting the next frame first keeps the loop running for the rest of the animation
			// window even when nothing below changes.
			if (isAnimating()) {
				invalidate();
			}

			// create the rounded grey backgrounds only once, and let them be
			// reused for all items

			if (itemBackground == null) {
				int greyWidth = iconSize;
				int greyHeight = iconSize;
				itemBackground = createRoundedSquare(R.drawable.rounded_square,
						greyWidth, greyHeight,
						Math.round(DisplayMetrics.DENSITY_DEFAULT * density), getContext());
			}

			// the same we do for overlay bitmap - decode only once

			if (overlayBitmap == null) {
				overlayBitmap = BitmapFactory.decodeResource(getContext().getResources(),
						R.drawable.vault_overlay);
			}

			// check for vibration when dragging item
			if (touchPending && !isScrolling && !isDraggingItem
					&& ms - pressTimeMs > 200
					&& hypot(touchX - downX, touchY - downY) < 15) {
				// Reached once the press has stayed within 15 px for 200 ms. The item under the
				// finger becomes selectedItem, so it grows to 1.2 and fades to half alpha, and the
				// device buzzes 20 ms once per press, since vibrateMode returns to none only on
				// ACTION_DOWN. hasVibrator needs API 11, hence the version check.
				selectedItem = itemAtPoint(touchX + scrollX, touchY + scrollY);
				if (vibrateMode == VibrateMode.VIBRATE_NONE) {
					Vibrator vibratorService = (Vibrator) getContext().getSystemService(
							Context.VIBRATOR_SERVICE);
					if (vibratorService != null) {
						int version = Build.VERSION.SDK_INT;
						if (version >= Build.VERSION_CODES.HONEYCOMB) {
							if (vibratorService.hasVibrator()) {
								vibratorService.vibrate(20);
								Log.d("BoardView", "vibrate 20");
								vibrateMode = VibrateMode.VIBRATE_SHORT;
							}
						}
					}
				}
			}

			if (touchPending && !isScrolling && !isDraggingItem && ms - pressTimeMs > 700
					&& hypot(touchX - downX, touchY - downY) < 15) {
				// A still press held past 700 ms is a long press: it reports the item or empty
				// cell under the finger once, then clears selectedItem and consumes the press so
				// neither a tap on release nor a later drag can follow.
				VaultItem item = itemAtPoint(touchX + scrollX, touchY + scrollY);
				if (item != null) {
					notifyItemSelected(item);
				} else {
					notifyCellSelected(touchX + scrollX, touchY + scrollY);
				}
				selectedItem = null;
				touchPending = false;
				pressTimeMs = Long.MAX_VALUE;
			}

			// While dragging, a finger in the outer sixth of the view scrolls at up to 1000 px/s,
			// faster nearer the edge. For example, on a 600 px view the edge band is 100 px, and a
			// finger at x 25 scrolls left at 750 px/s.
			if (isDraggingItem && selectedItem != null) {
				float edgeWidth = getWidth() / 6.0f;
				if (touchX < edgeWidth) {
					scrollX += dt * 1000 * -(edgeWidth - touchX) / edgeWidth;
				} else if (touchX > getWidth() - edgeWidth) {
					scrollX += dt * 1000 * (touchX - boardWidth + edgeWidth) / edgeWidth;
				}
			}

			if (!isScrolling && !isDraggingItem) {
				// Easing is scaled for the frame rate. 0.12 of the gap per 16 ms frame; a 32 ms
				// frame applies double that, and a long frame at most the whole gap.
				float frames = Math.min(dt / 0.016f, 1 / 0.12f);
				scrollX = lerp(scrollX, lerp(scrollX, selectedScreen * boardWidth, 0.12f), frames);
				scrollY = lerp(scrollY, lerp(scrollY, 0, 0.12f), frames);
			}

			// Overscroll is limited to half a screen past either end.
			scrollX = clamp(-0.5f * boardWidth, scrollX, boardWidth * 2.5f);
			scrollY = 0;

			// Items whose scale has shrunk to 0.01 or less, or that removeItem already dropped,
			// leave both collections; they are gathered first and removed after the loop because a
			// HashSet cannot be changed while being iterated.
			if (pendingRemoval != null && pendingRemoval.size() > 0) {
				List<VaultItem> itemsToBeRemoved = new ArrayList<VaultItem>();
				for (VaultItem i : pendingRemoval) {
					if (itemStates.containsKey(i) && !(itemStates.get(i).scale <= 0.01f))
						continue;
					itemsToBeRemoved.add(i);
				}

				for (VaultItem i : itemsToBeRemoved) {
					itemStates.remove(i);
					pendingRemoval.remove(i);
				}

				itemsToBeRemoved.clear();
			}

			for (Map.Entry<VaultItem, ItemState> entry : itemStates.entrySet()) {
				VaultItem item = entry.getKey();
				ItemState state = entry.getValue();

				// The dragged item follows the finger exactly, offset by where it was grabbed; all
				// others ease toward their cell centres.
				if (isDraggingItem && item == selectedItem) {
					state.x = touchX + scrollX - grabX;
					state.y = touchY + scrollY - grabY;
				} else {
					// For example, column 2 on screen 1 with boardWidth 480, leftMargin 0 and
					// cellWidth 80 gives x = 480 + 80 * 2.5 = 680.
					float targetX = item.page * boardWidth + leftMargin + cellWidth * (item.column + 0.5f);
					float targetY = topMargin + cellHeight * (item.row + 0.5f);

					// Easing applies while either axis differs, so a move along a single row or
					// column eases too.
					if (state.inited && ((Math.abs(state.x - targetX) > 0.01)
							|| (Math.abs(state.y - targetY) > 0.01))) {
						// Each frame closes 20% of the gap whatever the frame time, and the caches
						// are marked stale so the moving item is repainted.
						state.x = lerp(state.x, targetX, 0.2f);
						state.y = lerp(state.y, targetY, 0.2f);
						markScreensDirty(-1);
					} else {
						state.x = targetX;
						state.y = targetY;
					}
				}

				// Scale steps at 3 units per second toward 0 when fading out, 1.2 when selected
				// and 1 otherwise; a fresh item starts at 0 and grows in over about a third of a
				// second.
				float previousScale = state.scale;
				state.scale = moveTowards(state.scale, pendingRemoval.contains(item) ? 0
						: item == selectedItem ? 1.2f : 1.0f, 3 * dt);

				// Only a change above 0.01 repaints the caches, so settled items cost no cache
				// redraws.
				if (Math.abs(state.scale - previousScale) > 0.01) {
					markScreensDirty(-1);
				}

				// Alpha targets: 0 when fading out, 0.5 when selected, full for copied items and a
				// third for the rest.
				state.alpha = moveTowards(state.alpha, pendingRemoval.contains(item) ? 0
						: item == selectedItem ? 0.5f : item.copied ? 1.0f : 0.3333f, 3 * dt);
				state.inited = true;

			}

			// Turns the scroll into the visible board window. Left of screen 0 the view's left
			// part stays empty; past the last screen the window is pinned and narrowed. For
			// example, scrollX -60 gives emptyLeft 60, overscroll -60, a board window from 0 to
			// width - 60, and a view area from 60 to width.
			int windowLeft = Math.round(scrollX);
			int emptyLeft = 0;
			int overscroll = 0;

			if (scrollX < 0.0f) {
				emptyLeft = Math.round(-scrollX);
				overscroll = Math.round(scrollX);
				windowLeft = 0;
			} else if (scrollX > getWidth() * 2) {
				overscroll = (Math.round(scrollX) - getWidth() * 2);
				windowLeft = getWidth() * 2 + overscroll;
				emptyLeft = 0;
			}

			boardRect.set(windowLeft, Math.round(scrollY), windowLeft + getWidth()
					- Math.abs(overscroll), Math.round(scrollY) + getHeight());

			screenRect.set(emptyLeft, 0, getWidth() - emptyLeft - overscroll, getHeight());

			// A screen counts as visible when the window holds its first or last pixel column.
			computeVisibleScreens(boardRect, screenVisible);

			// For boardRendered and screenRendered, false forces
			// a redraw into the cached bitmap, true skips it. Setting them false elsewhere is how
			// a repaint is requested.
			if (!boardRendered) {
				drawGrid(new Canvas(boardBitmap));
				boardRendered = true;
			}

			for (int i = 0; i != getNumberOfScreens(); i++) {
				if (screenVisible[i]) {
					if (!screenRendered[i]) {
						// Stale items are repainted only for visible screens; a hidden stale
						// screen waits until it scrolls into view.
						drawScreen(new Canvas(screenBitmaps[i]), i);
						screenRendered[i] = true;
					}
				}

				if (screenVisible[i]) {
					computeScreenRects(boardRect, screenRect, srcRect, dstRect, i);

					// Grid first and items over it, with the same source and destination
					// rectangles so they line up.
					canvas.drawBitmap(boardBitmap, srcRect, dstRect, bitmapPaint);
					canvas.drawBitmap(screenBitmaps[i], srcRect, dstRect, bitmapPaint);
				}
			}

			// The dragged item is drawn last, straight onto the view canvas, so it sits above
			// every cached screen.
			drawDraggedItem(canvas);
		}
	}

	/**
	 * Finds the part of a screen's bitmap inside the window and where it lands in the view. When
	 * the window starts inside the screen, the copy runs to the screen's right edge and is placed
	 * at screenRect.left; otherwise the screen starts inside the window, so its left part up to
	 * boardRect.right is copied and right-aligned in screenRect.
	 */
	private void computeScreenRects(Rect boardRect, Rect screenRect, Rect srcRect, Rect dstRect,
			int screen) {

		int screenLeft = getWidth() * screen;
		int screenRight = (screen + 1) * getWidth() - 1;

		int left = screenRect.left;
		int width = screenRect.width();
		int srcLeft;

		// For example, with a width of 400 and boardRect.left 500 on screen 1, the copy starts at
		// x 100 of that screen's bitmap. Width is the remainder up to and including screenRight.
		if (boardRect.left - screenLeft >= 0) {
			srcLeft = boardRect.left - screenLeft;
			width = screenRight + 1 - boardRect.left;
		} else {
			width = boardRect.right - screenLeft;
			left += (screenRect.width() - width);
			srcLeft = 0;
		}

		srcRect.set(srcLeft, boardRect.top, srcLeft + width, boardRect.bottom);
		dstRect.set(left, screenRect.top, left + width, screenRect.bottom);
	}

	private void computeVisibleScreens(Rect boardRect, boolean[] visible) {
		for (int i = 0; i != getNumberOfScreens(); i++) {
			visible[i] = boardRect.contains(getWidth() * i, 0)
					|| boardRect.contains((i + 1) * getWidth() - 1, 0);
		}
	}

	/**
	 * Runs whenever selectedItem is set, including a still press between 200 and 700 ms. In board
	 * coordinates it draws a quarter-opaque rounded square on the cell under the finger, red when
	 * another item holds it and green when it is free or holds the dragged item, then the item at
	 * its animated position; the final translate leaves the canvas as it was.
	 */
	private void drawDraggedItem(Canvas canvas) {
		if (selectedItem != null) {
			canvas.translate(-scrollX, -scrollY);
			canvas.save(Canvas.MATRIX_SAVE_FLAG);

			int targetScreen = (int) clamp(0, (touchX + scrollX) / boardWidth,
					getNumberOfScreens() - 1);
			int targetColumn = (int) clamp(
					0,
					(touchX + scrollX - leftMargin - boardWidth * targetScreen) / cellWidth,
					getNumberOfColumns() - 1);
			int targetRow = (int) clamp(0, (touchY + scrollY - topMargin) / cellHeight,
					getNumberOfRows() - 1);
			VaultItem item = itemAt(targetScreen, targetColumn, targetRow);

			canvas.translate(targetScreen * boardWidth + leftMargin + targetColumn * cellWidth
					+ (cellWidth - iconSize) * 0.5f, topMargin + targetRow * cellHeight
					+ (cellHeight - iconSize) * 0.5f);
			tmpRect.set(0, 0, iconSize, iconSize);
			sharedPaint.setColor(0x40000000
					| (item != null && item != selectedItem ? 0xff0000 : 0x00ff00));
			canvas.drawRoundRect(tmpRect, iconSize * 0.1f, iconSize * 0.1f, sharedPaint);

			canvas.restore();

			ItemState state = itemStates.get(selectedItem);
			drawItem(selectedItem, state, canvas);
			canvas.translate(scrollX, scrollY);
		}
	}

	/**
	 * Clears the bitmap to transparent, shifts by the screen's offset so board coordinates land on
	 * it, and paints each item whose centre lies on that screen except the selected one. Items
	 * fading out are still painted so their shrink shows; an item centred on a neighbouring screen
	 * is not painted here even if it would overlap.
	 */
	private void drawScreen(Canvas canvas, int screen) {

		Paint paint = new Paint(0);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		Rect r = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

		canvas.drawRect(r, paint);

		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.translate(-screen * getWidth(), 0);

		Set<VaultItem> stateKeys = itemStates.keySet();
		for (VaultItem item : stateKeys) {
			if (item == selectedItem)
				continue;

			ItemState state = itemStates.get(item);
			if (state.x < getWidth() * screen || state.x >= (screen + 1) * getWidth()) {
				continue;
			}
			drawItem(item, state, canvas);
		}

		canvas.restore();
	}

	/**
	 * Draws the thumbnail, the overlay for custom icons and the upper-cased name, scaled about the
	 * item's centre, with state.alpha mapped onto the paint's alpha byte over white. For example,
	 * alpha 0.3333 gives alpha 84 of 255, which fades the bitmaps without tinting them.
	 */
	private void drawItem(VaultItem item, ItemState state, Canvas canvas) {

		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.translate(state.x - itemWidth * 0.5f, state.y - itemHeight * 0.5f);
		canvas.scale(state.scale, state.scale, itemWidth * 0.5f, itemHeight * 0.5f);
		sharedPaint.setColor((int) lerp(0, 0xff, state.alpha) << 24 | 0xffffff);

		Bitmap sourceBitmap = item.getThumbnail();

		if (sourceBitmap != null) {
			tmpRect.set(0, 0, itemWidth, itemHeight);
			canvas.drawBitmap(sourceBitmap, null, tmpRect, sharedPaint);
		}

		if (item.getIconType() == ItemType.custom) {
			canvas.drawBitmap(overlayBitmap, 0, 0, sharedPaint);
		}

		sharedPaint.setColor((int) lerp(0, 0xff, state.alpha) << 24 | 0xffffff);
		sharedPaint.setTextSize(0.16f * itemHeight);
		sharedPaint.setTextAlign(Paint.Align.CENTER);

		String text = item.name.toUpperCase();

		// breakText returns how many characters fit in 90% of the width; if 10 of 14 fit, the name
		// becomes its first 7 characters plus "...".
		int widthNeeded = sharedPaint.breakText(text, true, itemWidth * 0.9f, null);

		// Names that don't fit in 90% of the item width are cut so they end with "...".
		if (widthNeeded < text.length()) {
			text = text.substring(0, Math.max(0, widthNeeded - 3)) + "...";
		}

		canvas.drawText(text, itemWidth * 0.5f, itemHeight * 0.9f, sharedPaint);
		// Clears any shadow layer left on the shared paint.
		sharedPaint.setShadowLayer(0, 0, 0, 0);

		canvas.restore();
	}

	/**
	 * Clears the grid bitmap and stamps itemBackground centred in each of the 36 cells, offset by
	 * the margins; drawBoard creates itemBackground before this is called.
	 */
	private void drawGrid(Canvas canvas) {
		Paint paint = new Paint(0);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		Rect r = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

		canvas.drawRect(r, paint);

		canvas.save();
		canvas.translate(leftMargin, topMargin);

		for (int column = 0; column != getNumberOfColumns(); column++) {
			for (int row = 0; row != getNumberOfRows(); row++) {
				float x = column * cellWidth + (cellWidth - iconSize) * 0.5f;
				float y = row * cellHeight + (cellHeight - iconSize) * 0.5f;
				canvas.translate(x, y);
				canvas.drawBitmap(itemBackground, 0, 0, bitmapPaint);
				canvas.translate(-x, -y);
			}
		}

		canvas.restore();
	}

	private static float abs(float x) {
		return Math.abs(x);
	}

	private static float min(float a, float b, float c) {
		return Math.min(Math.min(a, b), c);
	}

	/**
	 * Argument order is min, value, max.
	 */
	private static float clamp(float min, float x, float max) {
		return Math.max(min, Math.min(x, max));
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	/**
	 * Steps a toward b by dist without overshooting: moveTowards(0.9, 1, 0.2) returns 1 and
	 * moveTowards(0, 1, 0.2) returns 0.2.
	 */
	private static float moveTowards(float a, float b, float dist) {
		return abs(b - a) < dist ? b : a + signum(b - a) * dist;
	}

	private static float signum(float x) {
		return Math.signum(x);
	}

	private static float hypot(float x, float y) {
		return (float) Math.hypot(x, y);
	}

	/**
	 * Allocates the grid and screen bitmaps at the new size and recomputes every layout metric.
	 * Items are marked uninitialised so the next frame snaps them to their new cells, and the
	 * scroll is rescaled, e.g. 480 at width 480 becomes 800 at width 800. When the view is shorter
	 * than six icons, the board indicator found in the root view is shrunk and its smaller height
	 * used.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		density = getContext().getResources().getDisplayMetrics().density;

		boardBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		boardBitmap.setDensity((int) (DisplayMetrics.DENSITY_DEFAULT * density));

		screenRendered = new boolean[getNumberOfScreens()];
		screenBitmaps = new Bitmap[getNumberOfScreens()];
		for (int i = 0; i != getNumberOfScreens(); i++) {
			screenBitmaps[i] = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			screenBitmaps[i].setDensity((int) (DisplayMetrics.DENSITY_DEFAULT * density));
		}

		for (ItemState state : itemStates.values()) {
			state.inited = false;
		}

		// The new blank board bitmap gets the grid drawn again, with backgrounds of the new size.
		itemBackground = null;
		boardRendered = false;

		scrollX = oldw > 0 ? scrollX * w / oldw : scrollX;

		float iconSizePx = getResources().getDimension(R.dimen.item_thumbnail_size);

		boardWidth = getWidth();
		boardAreaHeight = Math.round(getHeight()
				- getContext().getResources().getDimension(R.dimen.board_indicator_height));

		// Expects a view with id board_indicator in the same hierarchy.
		if (h < iconSizePx * getNumberOfRows()) {
			ViewGroup rootView = (ViewGroup) getRootView();

			View boardIndicator = rootView.findViewById(R.id.board_indicator);
			ViewGroup.LayoutParams params = boardIndicator.getLayoutParams();

			params.height = Math.round(getContext().getResources().getDimension(
					R.dimen.board_indicator_height_small));

			rootView.requestLayout();
			boardAreaHeight = getHeight() - params.height;
		}

		// For example, a 480 x 800 view with a 100 px indicator gives boardAreaHeight 700,
		// boardSize 480, 80 px cells, leftMargin 0 and topMargin 110.
		boardSize = Math.min(boardWidth, boardAreaHeight);

		cellWidth = (boardSize) / (float) getNumberOfColumns();
		cellHeight = (boardSize) / (float) getNumberOfRows();
		// The repeated argument makes the three-way min act as the smaller of cell size and
		// thumbnail size.
		itemWidth = min(cellWidth, iconSizePx, cellWidth);
		itemHeight = min(cellHeight, iconSizePx, cellHeight);
		leftMargin = (boardWidth - boardSize) * 0.5f;
		topMargin = (boardAreaHeight - boardSize) * 0.5f;
		itemInsetX = (cellWidth - itemWidth) * 0.5f;
		itemInsetY = (cellHeight - itemHeight) * 0.5f;
		int decorPadding;

		// Extra pixels around the item for its background square, stepped by screen density;
		// iconSize stays capped at the cell width.
		if (density < 1.0f) {
			decorPadding = 4;
		} else if (density <= 2.0f) {
			decorPadding = 6;
		} else if (density <= 3.0f) {
			decorPadding = 8;
		} else {
			decorPadding = 12;
		}

		iconSize = Math.round(min(cellWidth, decorPadding + itemWidth, cellWidth));

		markScreensDirty(-1);
	}

	/**
	 * Offsets within the grid only, without the margins or the screen offset.
	 */
	public float getColumnX(VaultItem item) {
		return item.column * cellWidth;
	}

	public float getRowY(VaultItem item) {
		return item.row * cellHeight;
	}

	public float getItemHeight() {
		return itemHeight;
	}

	public float getItemWidth() {
		return itemWidth;
	}

	/**
	 * The full cell, including the inset around the item.
	 */
	public float getItemTotalHeight() {
		return cellHeight;
	}

	public float getItemTotalWidth() {
		return cellWidth;
	}

	public float getTopMargin() {
		return topMargin;
	}

	public float getLeftMargin() {
		return leftMargin;
	}

	/**
	 * Stretches a nine-patch resource to width by height into a new bitmap, keeping its corners
	 * unscaled, and tags the result with the given density. The decoded resource must carry
	 * nine-patch data, since its chunk feeds the NinePatch.
	 */
	public static Bitmap createRoundedSquare(int resId, int width, int height, int dpi,
			Context context) {
		Bitmap buttonBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		Bitmap roundedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		roundedBitmap.setDensity(dpi);

		Canvas canvas = new Canvas(roundedBitmap);

		byte[] chunk = buttonBitmap.getNinePatchChunk();

		NinePatch buttonPatch = new NinePatch(buttonBitmap, chunk, null);
		NinePatchDrawable patchDrawable = new NinePatchDrawable(context.getResources(), buttonPatch);

		patchDrawable.setBounds(0, 0, width, height);
		patchDrawable.draw(canvas);

		return roundedBitmap;
	}
}
