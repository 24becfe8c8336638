package com.ixvozo.vault.cloudservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dropbox.client2.DropboxAPI;
import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.AVGWalletView;
import com.ixvozo.vault.R;
import com.ixvozo.vault.VaultStates;
import com.ixvozo.vault.WalletController;
import com.ixvozo.vault.cloudservice.dropbox.DropboxCloudService;
import com.ixvozo.vault.cloudservice.gdrive.GoogleDriveService;
import com.ixvozo.vault.item2.SecretNote;
import com.ixvozo.vault.item2.VaultItem;
import com.ixvozo.vault.main.MainActivity;

import drivestub.DriveStubServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final AVGWalletApplication app = (AVGWalletApplication) RuntimeEnvironment.getApplication();
	private final WalletController wallet = app.getWalletManager();
	private final File items = new File(app.getFilesDir(), "items");
	private final List<String> ends = new ArrayList<String>();
	/**
	 * Set by the first item content broadcast. The aStoppedSync test waits for it.
	 */
	private boolean uploading;

	/** A vault with its PIN, signed into the account, as after the first run. */
	@Before
	public void signedIn() throws Exception {
		// Each test gets a fresh Dropbox folder. Both service singletons are dropped so no sign-in
		// carries over from another test.
		DropboxAPI.appFolder = tmp.newFolder("app-folder");
		DropboxCloudService.releaseInstance();
		GoogleDriveService.resetInstance();
		VaultStates.signedIn(app, "user@mail.example");
		IntentFilter filter = new IntentFilter("CLOUD_SYNC_FINISHED");
		filter.addAction("CLOUD_SYNC_CANCELLED");
		filter.addAction("CLOUD_SYNC_ITEM_CONTENT_SYNCED");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().endsWith("CONTENT_SYNCED")) {
					uploading = true;
				} else {
					// End broadcasts are kept in arrival order. awaitEnd reports the first.
					ends.add(intent.getAction());
				}
			}
		}, filter);
	}

	@Test
	public void twoInstallationsSharingTheDropboxFolderSeeNewChangedAndDeletedItems() throws Exception {
		ActivityController<SelectCloudActivity> screen = Robolectric.buildActivity(SelectCloudActivity.class).setup();
		screen.get().findViewById(R.id.dropbox).performClick();
		// Pausing and resuming stands for coming back from the Dropbox sign-in.
		screen.pause().resume(); // back from the Dropbox sign-in
		idle();
		assertTrue(DropboxCloudService.getInstance(app).isAuthenticated());

		save("one", "first");
		assertEquals("CLOUD_SYNC_FINISHED", sync(screen.get()));
		switchInstallation();
		// The other installation starts empty and receives the item from the shared folder.
		assertEquals("CLOUD_SYNC_FINISHED", sync(screen.get()));
		assertEquals(Arrays.asList("first"), names());
		VaultItem one = wallet.loadItem("one", null);
		one.name = "changed";
		wallet.saveItem(one, true, null);
		save("two", "second");
		sync(screen.get());

		switchInstallation();
		sync(screen.get());
		// The change and the new item both reach the first installation.
		assertEquals(Arrays.asList("changed", "second"), names());
		wallet.deleteItemContent(wallet.loadItem("two", null), null);
		sync(screen.get());
		assertEquals(Arrays.asList("changed"), names());

		switchInstallation();
		assertEquals("CLOUD_SYNC_FINISHED", sync(screen.get()));
		assertEquals(Arrays.asList("changed"), names());
		// A delete made elsewhere also removes the local item file.
		assertFalse(new File(items, "two.avp").exists());
	}

	@Test
	public void aStoppedSyncEndsWithTheFailureBroadcastAndKeepsTheItems() throws Exception {
		SelectCloudActivity screen = Robolectric.buildActivity(SelectCloudActivity.class).setup().get();
		DropboxCloudService.getInstance(app).authorize(screen, null, null);
		save("one", "first");
		save("two", "second");
		CloudSyncProgressView progress = new CloudSyncProgressView(screen);
		// DropboxCloudService moves files under this lock: holding it keeps the uploads waiting
		synchronized ("access_key") {
			// String literals are interned, so the lock above is the same object as any
			// "access_key" literal in other classes.
			progress.startSync();
			// Waits up to 500 rounds for the first upload to begin, moving the clock 100 ms each
			// round.
			for (int i = 0; i < 500 && !uploading; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			progress.findViewById(R.id.stop_sync_btn).performClick();
			// The stop is seen while the uploads still wait on the lock.
			assertEquals("CLOUD_SYNC_CANCELLED", awaitEnd());
		}
		assertTrue(screen.isFinishing());
		// Stopping leaves both local items in place.
		assertEquals(Arrays.asList("first", "second"), names());
	}

	@Test
	public void aSyncFromTheBoardsCloudButtonRunsToItsEndOnTheMainLooper() throws Exception {
		// Without the EULA accepted, MainActivity would open the EULA and finish instead of
		// showing the board.
		wallet.acceptEula();
		DropboxCloudService.getInstance(app).authorize(Robolectric.buildActivity(SelectCloudActivity.class).setup().get(), null, null);
		save("one", "first");
		MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
		board.findViewById(R.id.cloud_sync_btn).performClick();
		// idling rethrows what the main looper's tasks throw
		assertEquals("CLOUD_SYNC_FINISHED", awaitEnd());
		idle();
		// Dropbox files go under "avgvault_" followed by the login, named by item key with ".avp".
		assertTrue(new File(DropboxAPI.appFolder, "avgvault_user@mail.example/one.avp").exists());
	}

	@Test
	public void theSyncWorkerThreadsEndWithTheSync() throws Exception {
		SelectCloudActivity screen = Robolectric.buildActivity(SelectCloudActivity.class).setup().get();
		DropboxCloudService.getInstance(app).authorize(screen, null, null);
		save("one", "first");
		// Threads running before the sync are left out. New threads at minimum priority are taken
		// as sync workers.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		assertEquals("CLOUD_SYNC_FINISHED", sync(screen));
		for (Thread worker : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(worker) && worker.getPriority() == Thread.MIN_PRIORITY) {
				// Each worker gets up to 5 seconds to end.
				worker.join(5000);
				assertFalse(worker.getName(), worker.isAlive());
			}
		}
	}

	@Test
	public void skipRecordsTheCloudStepAndOpensTheBoard() {
		SelectCloudActivity screen = Robolectric.buildActivity(SelectCloudActivity.class).setup().get();
		screen.findViewById(R.id.cloud_sync_skip).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Skipping must record the cloud step, so it is not offered again.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("cloud_setup_done", false));
	}

	@Test
	public void twoInstallationsLinkedToOneDriveFolderSeeEachOthersItems() throws Exception {
		DriveStubServer server = DriveStubServer.start(0);
		GoogleDriveService.rootUrl = server.rootUrl();
		// The account has a token for the Drive scope, so sign-in can succeed.
		SelectCloudActivity screen = chooseDrive(addAccount("token"));
		assertEquals(SignInState.SIGNED_IN, screen.getSignInState());

		save("one", "first");
		assertEquals("CLOUD_SYNC_FINISHED", sync(screen));
		switchInstallation();
		save("two", "second");
		assertEquals("CLOUD_SYNC_FINISHED", sync(screen));
		assertEquals(Arrays.asList("first", "second"), names());
		switchInstallation();
		assertEquals("CLOUD_SYNC_FINISHED", sync(screen));
		assertEquals(Arrays.asList("first", "second"), names());
		server.stop();
	}

	@Test
	public void anAccountWithoutTokenLeavesDriveUnlinked() throws Exception {
		// With no token stored, sign-in fails with a toast.
		SelectCloudActivity screen = chooseDrive(addAccount(null));
		assertEquals(SignInState.NOT_SIGNED_IN, screen.getSignInState());
		assertFalse(GoogleDriveService.getInstance(app).isSignedIn());
		assertEquals(app.getString(R.string.error_signing_in_cloud), ShadowToast.getTextOfLatestToast());
	}

	private Account addAccount(String token) {
		Account account = new Account("user@gmail.example", "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		if (token != null) {
			// The token is stored under the Drive OAuth scope; a null token stores nothing.
			AccountManager.get(app).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive", token);
		}
		return account;
	}

	/** Taps the Google Drive tile, then the account in the dialog that lists the device's accounts. */
	private SelectCloudActivity chooseDrive(Account account) throws Exception {
		SelectCloudActivity screen = Robolectric.buildActivity(SelectCloudActivity.class).setup().get();
		screen.findViewById(R.id.google_drive).performClick();
		// The account list is dialog id 1, and the test account is its only entry.
		AlertDialog accounts = (AlertDialog) shadowOf(screen).getDialogById(1);
		assertEquals(account.name, accounts.getListView().getItemAtPosition(0));
		accounts.getListView().performItemClick(null, 0, 0);
		// Polls up to 300 rounds of 20 ms while sign-in is still running.
		for (int i = 0; i < 300 && screen.getSignInState() == SignInState.SIGNING_IN; i++) {
			Thread.sleep(20);
			idle();
		}
		return screen;
	}

	private void save(String key, String name) throws Exception {
		SecretNote note = new SecretNote(app, key, 0, 0, 0);
		note.name = name;
		note.setContent("text of " + name);
		wallet.saveItem(note, false, null);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (VaultItem item : wallet.loadAllItems(null)) {
			names.add(item.name);
		}
		// Sorted, so the checks ignore load order.
		Collections.sort(names);
		return names;
	}

	/** The other installation: its own item files, the same account and cloud. */
	private void switchInstallation() {
		// Swaps the two item folders by three renames. On the first switch the other folder does
		// not exist, and an empty one is made. Two switches restore the first installation.
		File other = new File(app.getFilesDir(), "other-items");
		File swap = new File(app.getFilesDir(), "swap");
		assertTrue(items.renameTo(swap));
		if (!other.renameTo(items)) {
			items.mkdirs();
		}
		assertTrue(swap.renameTo(other));
	}

	/** Starts a sync the way an edit does (on a view of its own) and waits for its end. */
	private String sync(AVGWalletActivity screen) throws Exception {
		// A new view for every sync, as an edit does.
		new AVGWalletView(screen).startSync();
		return awaitEnd();
	}

	private String awaitEnd() throws Exception {
		// Earlier results are dropped, so the first entry belongs to this sync.
		ends.clear();
		// Done when an end broadcast arrived and the controller reports no sync running. Gives up
		// after 1000 rounds, returning null.
		for (int i = 0; i < 1000 && (ends.isEmpty() || wallet.isSyncRunning()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return ends.isEmpty() ? null : ends.get(0);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
