package com.ixvozo.vault.definepin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;
import com.ixvozo.vault.VaultStates;
import com.ixvozo.vault.WalletController;
import com.ixvozo.vault.avgserver.AVGServerRegisterActivity;
import com.ixvozo.vault.eula.EULAActivity;
import com.ixvozo.vault.help.AVGWalletLicenseActivity;
import com.ixvozo.vault.help.AVGWalletLicenseListActivity;
import com.ixvozo.vault.item2.SecretNote;
import com.ixvozo.vault.main.MainActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** First run (EULA, define PIN), the licence screens and change PIN, driven through their screens. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	private final AVGWalletApplication app = (AVGWalletApplication) RuntimeEnvironment.getApplication();
	private final WalletController wallet = app.getWalletManager();

	@Before
	public void setUp() throws Exception {
		// the previous screen paused just now, so resuming an open vault does not lock it
		VaultStates.pausedAt(System.currentTimeMillis());
	}

	/**
	 * When an intent is given, it must target this screen. A null intent starts the screen
	 * directly.
	 */
	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		if (intent != null) {
			assertEquals(screen.getName(), intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void freshInstallGoesThroughEulaAndPinToRegister() {
		// On a fresh install the first screen MainActivity starts must be the EULA.
		EULAActivity eula = start(EULAActivity.class, next(start(MainActivity.class, null)));
		eula.findViewById(R.id.activate).performClick();
		assertTrue(eula.isFinishing());
		assertTrue(wallet.isEulaAccepted());

		// the next start skips the EULA
		DefinePINActivity pin = start(DefinePINActivity.class, next(start(MainActivity.class, next(eula))));
		((EditText) pin.findViewById(R.id.new_pin_txt_edit)).setText("4711");
		pin.findViewById(R.id.nav_next).performClick();
		assertTrue(wallet.keyStoreExists());
		assertEquals(AVGServerRegisterActivity.class.getName(), next(pin).getComponent().getClassName());
		// Closing and reopening with "4711" proves the key store was created under the typed PIN.
		wallet.closeKeyStore();
		assertTrue(wallet.createKeyStore("4711"));
	}

	@Test
	public void tooShortPinIsRefusedWithoutKeyStore() {
		DefinePINActivity pin = start(DefinePINActivity.class, null);
		EditText field = pin.findViewById(R.id.new_pin_txt_edit);
		field.setText("12");
		pin.findViewById(R.id.nav_next).performClick();
		// Neither the button nor the IME "done" action may accept a two-digit PIN.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(app.getString(R.string.invalid_pin_length), ShadowToast.getTextOfLatestToast());
		assertFalse(wallet.keyStoreExists());
		assertFalse(pin.isFinishing());
		assertNull(next(pin));
	}

	@Test
	public void licenceScreenShowsTheChosenLicence() {
		AVGWalletLicenseListActivity list = start(AVGWalletLicenseListActivity.class, null);
		list.findViewById(R.id.second).performClick();
		AVGWalletLicenseActivity licence = start(AVGWalletLicenseActivity.class, next(list));
		String text = ((TextView) licence.findViewById(R.id.summary)).getText().toString();
		// The summary begins with the chosen licence's name and a newline, and never names the
		// first licence.
		assertTrue(text.startsWith(app.getString(R.string.license_second_name) + "\n"));
		assertFalse(text.contains(app.getString(R.string.license_first_name)));
	}

	@Test
	public void changePinNeedsTheCurrentPinAndKeepsItemsReadable() throws Exception {
		// The vault is given PIN 1111 first, so the screen has a current PIN to check.
		assertTrue(wallet.changeKeyStorePassword("1111", null));
		SecretNote note = new SecretNote(app, "note1", 0, 0, 0);
		note.setContent("kept");
		wallet.saveItem(note, false, null);

		ChangePINActivity change = start(ChangePINActivity.class, null);
		EditText current = change.findViewById(R.id.pin_txt_edit);
		((EditText) change.findViewById(R.id.new_pin_txt_edit)).setText("2222");
		// A wrong current PIN is refused with a toast and leaves the screen open.
		current.setText("9999");
		change.findViewById(R.id.right_half).performClick();
		assertEquals(app.getString(R.string.invalid_pin), ShadowToast.getTextOfLatestToast());
		assertFalse(change.isFinishing());

		current.setText("1111");
		change.findViewById(R.id.right_half).performClick();
		assertEquals(app.getString(R.string.pin_change_success), ShadowToast.getTextOfLatestToast());
		assertTrue(change.isFinishing());

		wallet.closeKeyStore();
		// After the change the old PIN no longer opens the vault, and the note saved under it
		// still reads back.
		assertFalse(wallet.createKeyStore("1111"));
		assertTrue(wallet.createKeyStore("2222"));
		SecretNote back = (SecretNote) wallet.loadItemData(wallet.loadItem(note.lookupKey, null), null);
		assertEquals("kept", back.getContent());
	}
}
