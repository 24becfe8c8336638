package com.ixvozo.vault.avgserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;
import com.ixvozo.vault.VaultStates;
import com.ixvozo.vault.WalletController;
import com.ixvozo.vault.main.MainActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import avgserver.AccountServerStub;

/** Register, sign in and key escrow against the local account-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final AVGWalletApplication app = (AVGWalletApplication) RuntimeEnvironment.getApplication();
	private final WalletController wallet = app.getWalletManager();

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port. The key store gets PIN 1234 from a null old password.
		AccountServerStub.start(0);
		assertTrue(wallet.changeKeyStorePassword("1234", null));
		VaultStates.pausedAt(System.currentTimeMillis());
	}

	/** Fills the e-mail and password fields of the register or login screen and submits. */
	private static <T extends Activity> T submit(Class<T> screen, String email, String password) throws Exception {
		T a = Robolectric.buildActivity(screen, new Intent()).setup().get();
		((EditText) a.findViewById(R.id.avg_wallet_my_account_login)).setText(email);
		((EditText) a.findViewById(R.id.avg_wallet_my_account_encyption_key_btn)).setText(password);
		// Waits until the screen finishes, meaning success, or until a dialog that is not the
		// progress dialog appears, meaning refusal.
		a.findViewById(R.id.nav_tick).performClick();
		// the register screen's progress dialog is an AlertDialog too
		waitFor(() -> a.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return a;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls for about 5 seconds, 500 rounds of 10 ms, running main looper tasks between checks
		// so results posted from worker threads arrive. A timeout fails the assertion.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void assertOpensBoard(Activity a) {
		assertTrue(a.isFinishing());
		// Success means the screen finishes and starts the board.
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static void assertRefused(Activity a, int message) {
		assertFalse(a.isFinishing());
		// Refusal means the screen stays open and the latest dialog shows the given message.
		assertEquals(a.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void signInOnFreshInstallFetchesTheEscrowedKey() throws Exception {
		assertOpensBoard(submit(AVGServerRegisterActivity.class, "ann@example.com", "secret1"));
		// The key is kept to compare with the one sign-in brings back to a fresh install.
		byte[] escrowed = wallet.getAesKey();

		// a fresh install: new PIN, new master key, not signed in
		wallet.resetSession();
		// The session is reset before the key store is deleted. The new PIN must produce a
		// different key, or the final check would prove nothing.
		wallet.deleteKeyStore();
		assertTrue(wallet.changeKeyStorePassword("5678", null));
		assertFalse(java.util.Arrays.equals(escrowed, wallet.getAesKey()));

		assertOpensBoard(submit(AVGServerLoginActivity.class, "ann@example.com", "secret1"));
		assertArrayEquals(escrowed, wallet.getAesKey());
		assertTrue(wallet.isSignedIntoAvg());
	}

	@Test
	public void existingEmailIsRefusedAtRegister() throws Exception {
		// The account is registered outside the screen, so the e-mail already exists when the
		// screen submits.
		AvgAccountClient.register(app, "ann@example.com", "secret1");
		assertRefused(submit(AVGServerRegisterActivity.class, "ann@example.com", "secret2"), R.string.avg_server_register_user_exist_error);
		assertFalse(wallet.isSignedIntoAvg());
	}

	@Test
	public void registerEndingAfterTheScreenIsGoneShowsNothingOnIt() throws Exception {
		AvgAccountClient.register(app, "ann@example.com", "secret1");
		ActivityController<AVGServerRegisterActivity> screen = Robolectric.buildActivity(AVGServerRegisterActivity.class, new Intent()).setup();
		AVGServerRegisterActivity a = screen.get();
		((EditText) a.findViewById(R.id.avg_wallet_my_account_login)).setText("ann@example.com");
		((EditText) a.findViewById(R.id.avg_wallet_my_account_encyption_key_btn)).setText("secret2");
		a.findViewById(R.id.nav_tick).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());

		// rotated while the request runs
		screen.pause().stop().destroy();
		// Destroying the screen dismisses its progress dialog.
		assertFalse(progress.isShowing());
		waitFor(() -> a.registerTask.getStatus() == AsyncTask.Status.FINISHED);
		// After the request ends, no new dialog was shown on the destroyed screen.
		assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void wrongPasswordIsRefusedAtSignIn() throws Exception {
		AvgAccountClient.register(app, "ann@example.com", "secret1");
		assertRefused(submit(AVGServerLoginActivity.class, "ann@example.com", "wrong12"), R.string.avg_sign_in_fail);
		assertFalse(wallet.isSignedIntoAvg());
	}
}
