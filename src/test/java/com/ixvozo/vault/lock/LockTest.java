package com.ixvozo.vault.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;
import com.ixvozo.vault.VaultStates;
import com.ixvozo.vault.WalletController;
import com.ixvozo.vault.avgserver.AvgAccountClient;
import com.ixvozo.vault.keyrecovery.KeyRecoverActivity;
import com.ixvozo.vault.main.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import avgserver.AccountServerStub;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
	private final AVGWalletApplication app = (AVGWalletApplication) RuntimeEnvironment.getApplication();
	private final WalletController wallet = app.getWalletManager();
	private MainActivity main;

	/** EULA, PIN 1234 and account done, the last screen paused a moment ago. */
	@Before
	public void setUp() throws Exception {
		wallet.acceptEula();
		VaultStates.signedIn(app, "ann@example.com");
	}

	/**
	 * Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each round
	 * so work posted back from other threads is delivered. A condition still false afterwards
	 * fails the test.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The lock and key-recovery screens share this field id, so the same helper types either a PIN
	 * or a password.
	 */
	private static void enter(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.new_pin_txt_edit)).setText(text);
		screen.findViewById(R.id.nav_next).performClick();
	}

	/**
	 * Takes the start request off the queue, so a second call sees the following one. It fails
	 * with NullPointerException if nothing was started.
	 */
	private static String next(Activity screen) {
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	/** The board after the right PIN, with the break-in log it shows right away. */
	private AlertDialog breakInLog() {
		// With no delay the board shows the log as soon as it opens; the one-second idle lets the
		// posted dialog appear.
		app.getSettingsManager().setBreakInDelay(0);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void wrongPinsLeaveABreakInThatTheLogListsAndTheRightPinOpensTheBoard() throws Exception {
		Activity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
		assertTrue(wallet.isKeyStoreLocked());
		// A blank entry only warns and is not counted as a failed attempt.
		enter(lock, "");
		assertEquals(app.getString(R.string.common_blank), ShadowToast.getTextOfLatestToast());
		assertEquals(0, wallet.getFailedUnlocks());
		// No break-in is recorded before the last attempt of a round.
		for (int i = 1; i <= LockView.ATTEMPTS_PER_BREAK_IN; i++) {
			assertNull(wallet.getLastBreakInDate());
			enter(lock, "0000");
			assertEquals(i, wallet.getFailedUnlocks());
		}
		// The break-in record is written off the main thread, so the test polls for it.
		waitFor(() -> wallet.hasNewBreachAttempts());
		assertNotNull(wallet.getLastBreakInDate());
		// the record and the device's front camera picture beside it
		String[] record = new File(app.getFilesDir(), "breaks").list();
		// Sorting puts the picture before the text record of the same name.
		Arrays.sort(record);
		assertEquals(2, record.length);
		assertTrue(record[0].endsWith(".jpg"));
		assertEquals(record[0].replace(".jpg", ".txt"), record[1]);
		// input is paused: even the right PIN is not taken
		enter(lock, "1234");
		assertTrue(wallet.isKeyStoreLocked());

		// Lifts the input pause so a fresh lock screen takes the right PIN; success then clears
		// the counter.
		wallet.setPinInputDisabled(0);
		lock = Robolectric.buildActivity(LockActivity.class).setup().get();
		enter(lock, "1234");
		assertEquals(MainActivity.class.getName(), next(lock));
		assertEquals(0, wallet.getFailedUnlocks());
		assertTrue(wallet.isAesKeyPresent());

		AlertDialog log = breakInLog();
		assertEquals(1, ((ListView) log.findViewById(R.id.breach_attempts_lst)).getAdapter().getCount());
		assertTrue(log.isShowing());
	}

	@Test
	public void inactivityLockClosesTheVaultWithoutTouchingTheKey() throws Exception {
		byte[] key = wallet.getAesKey();
		byte[] keyFile = Files.readAllBytes(new File(app.getFilesDir(), "Key_Store").toPath());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		VaultStates.pausedAt(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(app.getSettingsManager().getAutoLockSeconds()));
		assertEquals(LockActivity.class.getName(), next(main));

		Robolectric.buildActivity(LockActivity.class).setup();
		assertTrue(wallet.isKeyStoreLocked());
		assertArrayEquals(keyFile, Files.readAllBytes(new File(app.getFilesDir(), "Key_Store").toPath()));
		assertTrue(wallet.createKeyStore("1234"));
		assertArrayEquals(key, wallet.getAesKey());
	}

	@Test
	public void pastTheLastBreakInTheKeyIsRemovedAndKeyRecoveryRestoresIt() throws Exception {
		AccountServerStub.start(0);
		AvgAccountClient.register(app, "ann@example.com", "secret1");
		byte[] escrowed = wallet.exportAesKey(app, wallet.avgSignIn(app, "ann@example.com", "secret1"));

		// One short of the removal threshold, so a single wrong PIN crosses it.
		wallet.setFailedUnlocks(LockView.ATTEMPTS_PER_BREAK_IN * LockView.BREAK_INS_BEFORE_KEY_REMOVAL - 1);
		Activity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
		enter(lock, "0000");
		assertFalse(wallet.isAesKeyPresent());
		waitFor(() -> wallet.hasNewBreachAttempts());
		wallet.setPinInputDisabled(0);
		lock = Robolectric.buildActivity(LockActivity.class).setup().get();
		enter(lock, "1234");
		assertEquals(MainActivity.class.getName(), next(lock));
		// The board still opens, but without a key.
		assertNull(wallet.getAesKey());

		AlertDialog log = breakInLog();
		// Without a key the log cannot be dismissed, and its positive button leads to key
		// recovery.
		assertFalse(shadowOf(log).isCancelable());
		log.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(KeyRecoverActivity.class.getName(), next(main));
		Activity recover = Robolectric.buildActivity(KeyRecoverActivity.class).setup().get();

		// The password check answers asynchronously, so the test polls for the toast.
		enter(recover, "wrong12");
		waitFor(() -> app.getString(R.string.key_recover_wrong_password).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(wallet.isAesKeyPresent());
		enter(recover, "secret1");
		waitFor(() -> recover.isFinishing());
		assertEquals(MainActivity.class.getName(), next(recover));
		assertArrayEquals(escrowed, wallet.getAesKey());
	}
}
