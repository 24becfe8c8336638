package com.ixvozo.vault.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;
import com.ixvozo.vault.VaultStates;
import com.ixvozo.vault.WalletController;
import com.ixvozo.vault.avgserver.AVGServerRegisterActivity;
import com.ixvozo.vault.definepin.DefinePINActivity;
import com.ixvozo.vault.eula.EULAActivity;
import com.ixvozo.vault.item.edit.ItemEditActivity;
import com.ixvozo.vault.item2.LoginItem;
import com.ixvozo.vault.item2.VaultItem;
import com.ixvozo.vault.lock.LockActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final AVGWalletApplication app = (AVGWalletApplication) RuntimeEnvironment.getApplication();
	private final WalletController wallet = app.getWalletManager();
	private MainActivity main;
	private WalletMainView view;
	private BoardView board;

	private MainActivity start() {
		return main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** A screen finished in onCreate is destroyed without being resumed. */
	private void assertRoutedTo(Class<?> screen) {
		// Only onCreate runs, so the routing decision is made before any resume.
		main = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(main.isFinishing());
		assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void routesEachStartStateToItsScreen() throws Exception {
		assertRoutedTo(EULAActivity.class);
		wallet.acceptEula();
		assertRoutedTo(DefinePINActivity.class);
		wallet.createKeyStore("1234");
		assertRoutedTo(AVGServerRegisterActivity.class);
		signIn();
		// With the key store closed, the board sends the user to the lock screen.
		wallet.closeKeyStore();
		start();
		assertEquals(LockActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Reopening the store with the PIN lets the board stay open.
		wallet.createKeyStore("1234");
		assertFalse(start().isFinishing());
		assertTrue(main.getContentView() instanceof WalletMainView);
	}

	/** The state after EULA, PIN and account, with the PIN screen paused a moment ago. */
	private void signIn() throws Exception {
		wallet.acceptEula();
		VaultStates.signedIn(app, "user@mail.example");
	}

	private VaultItem save(String id, int page, int column, int row) throws Exception {
		VaultItem item = new LoginItem(app, id, page, column, row);
		item.name = id;
		return wallet.saveItem(item, false, null);
	}

	private void startBoard() throws Exception {
		view = (WalletMainView) start().getContentView();
		board = view.boardView;
		settle();
		draw();
	}

	private Bitmap draw() {
		Bitmap frame = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
		board.draw(new Canvas(frame));
		return frame;
	}

	/**
	 * Runs pending main-looper work, then blocks until a no-op task on the background executor has
	 * run. It then runs the main looper again so results posted back from the background are
	 * delivered.
	 */
	private void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		view.backgroundExecutor.submit(new Runnable() { public void run() {} }).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Touches the centre of a cell. For example, column 1 lands at the left margin plus 1.5 item
	 * widths.
	 */
	private void touch(int action, int column, int row) {
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, board.getLeftMargin() + board.getItemTotalWidth() * (column + 0.5f),
				board.getTopMargin() + board.getItemTotalHeight() * (row + 0.5f), 0));
	}

	private void drag(int column, int row, int toRow) {
		touch(MotionEvent.ACTION_DOWN, column, row);
		touch(MotionEvent.ACTION_MOVE, column, toRow);
		touch(MotionEvent.ACTION_UP, column, toRow);
	}

	private void longPress(int column, int row) throws Exception {
		touch(MotionEvent.ACTION_DOWN, column, row);
		// Held past the platform's long-press timeout before release.
		Thread.sleep(750);
		draw();
		touch(MotionEvent.ACTION_UP, column, row);
	}

	@Test
	public void savedItemsAppearAtTheirPlacesAfterLoad() throws Exception {
		signIn();
		save("a", 0, 1, 2);
		save("b", 2, 5, 5);
		startBoard();
		assertEquals("a", board.itemAt(0, 1, 2).name);
		assertEquals("b", board.itemAt(2, 5, 5).name);
		assertEquals(2, board.getItems().size());
	}

	@Test
	public void dragSavesTheNewPlace() throws Exception {
		signIn();
		save("a", 0, 1, 2);
		startBoard();
		drag(1, 2, 4);
		settle();
		// The move is saved to the item, and a drag is not taken as a click that opens a screen.
		assertEquals(4, wallet.loadItem("a", null).row);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void failedSaveOfAMoveIsReported() throws Exception {
		signIn();
		save("a", 0, 1, 2);
		startBoard();
		File descriptor = new File(app.getFilesDir(), "items/a.avp");
		// A directory in place of the item's descriptor makes saving the move fail.
		assertTrue(descriptor.delete() && descriptor.mkdir());
		drag(1, 2, 4);
		settle();
		// The progress dialog is closed even though the save failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.save_item_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reloadKeepsAnItemTakenBackWhileFadingOut() throws Exception {
		signIn();
		save("a", 0, 1, 2);
		save("b", 0, 3, 3);
		startBoard();
		VaultItem a = wallet.loadItem("a", null), b = wallet.loadItem("b", null);
		// Item b is dropped and starts fading out, then comes back in the next list. It must stay
		// shown and keep its cell.
		view.setItems(Arrays.asList(a));
		view.setItems(Arrays.asList(a, b));
		draw();
		assertTrue(board.isShown(b));
		assertEquals("b", board.itemAt(0, 3, 3).name);
	}

	/** The grid is drawn again into the new board bitmap when the size changes. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void resizedBoardStillShowsTheGrid() throws Exception {
		signIn();
		startBoard();
		// Narrowing by 20 px forces a size change. The pixel sampled is the centre of cell (2, 2),
		// which reads 0 if the grid was not drawn into the new bitmap.
		board.layout(0, 0, board.getWidth() - 20, board.getHeight());
		Bitmap frame = draw();
		assertNotEquals(0, frame.getPixel(Math.round(board.getLeftMargin() + board.getItemTotalWidth() * 2.5f),
				Math.round(board.getTopMargin() + board.getItemTotalHeight() * 2.5f)));
	}

	@Test
	public void deleteLeavesTombstoneAndDropsItem() throws Exception {
		signIn();
		VaultItem item = save("a", 0, 1, 2);
		startBoard();
		longPress(1, 2);
		view.findViewById(R.id.delete_item_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits up to about two seconds for the item_deleted broadcast before checking files.
		for (int i = 0; i < 200 && shadowOf(app).getBroadcastIntents().stream().noneMatch(b -> "item_deleted".equals(b.getAction())); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The item's data file is gone, yet loading still returns the item, marked deleted.
		assertFalse(new File(app.getFilesDir(), "items/a.avw").exists());
		assertTrue(wallet.loadItem("a", null).deleted);
		assertFalse(board.isShown(item));
	}

	@Test
	public void longPressOnEmptyCellAddsThere() throws Exception {
		signIn();
		startBoard();
		longPress(4, 1);
		// Picks the sixth entry of the add dialog. The started screen gets the pressed cell as
		// screen, column and row extras.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		Intent add = shadowOf(main).getNextStartedActivity();
		assertEquals(ItemEditActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(0, add.getIntExtra("screen", -1));
		assertEquals(4, add.getIntExtra("column", -1));
		assertEquals(1, add.getIntExtra("row", -1));
		final int[] tapped = new int[3];
		// A listener of the test's own records where a short tap lands.
		board.setListner(new BoardListener() {
			public void onCellClicked(int screen, int column, int row) { tapped[0] = screen; tapped[1] = column; tapped[2] = row; }
			public void onCellSelected(int screen, int column, int row) {}
			public void onItemClicked(VaultItem item) {}
			public void onItemSelected(VaultItem item) {}
			public void onItemMoved(VaultItem item) {}
		});
		touch(MotionEvent.ACTION_DOWN, 2, 3);
		touch(MotionEvent.ACTION_UP, 2, 3);
		assertArrayEquals(new int[] { 0, 2, 3 }, tapped);
	}

	@Test
	public void itemBroadcastsRefreshTheBoard() throws Exception {
		signIn();
		VaultItem item = save("a", 0, 1, 2);
		save("b", 0, 3, 3);
		startBoard();
		item.name = "renamed";
		// Saved without the board knowing, so only the broadcasts below make it reload.
		wallet.saveItem(item, true, null);
		main.broadcastItemChanged("a");
		main.broadcastItemDeleted("b");
		settle();
		assertEquals("renamed", board.itemAt(0, 1, 2).name);
		assertNull(board.itemAt(0, 3, 3));
	}
}
