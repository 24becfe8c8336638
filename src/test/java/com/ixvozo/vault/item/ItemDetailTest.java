package com.ixvozo.vault.item;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;
import com.ixvozo.vault.VaultStates;
import com.ixvozo.vault.WalletController;
import com.ixvozo.vault.item.edit.ItemEditActivity;
import com.ixvozo.vault.item2.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Items saved through WalletController, read back after the vault is reopened, shown in ItemActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemDetailTest {
	private final AVGWalletApplication app = (AVGWalletApplication) RuntimeEnvironment.getApplication();
	private final WalletController wallet = app.getWalletManager();
	private ActivityController<ItemActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Every test starts with the vault open under PIN 1234.
		assertTrue(wallet.createKeyStore("1234"));
		// Coming back from a pause just now does not ask for the PIN.
		VaultStates.pausedAt(System.currentTimeMillis());
	}

	/** Saves the item, closes and reopens the vault, and loads the item back. */
	private <T extends VaultItem> T reopen(T item) throws Exception {
		wallet.saveItem(item, false, null);
		// Closing and reopening before the load means the assertions cover an item read under a
		// fresh open of the vault.
		wallet.closeKeyStore();
		assertTrue(wallet.createKeyStore("1234"));
		@SuppressWarnings("unchecked")
		T loaded = (T) wallet.loadItemData(wallet.loadItem(item.lookupKey, null), null);
		assertEquals(item.name, loaded.name);
		assertEquals(item.getIconType(), loaded.getIconType());
		return loaded;
	}

	/** Opens the detail screen of the stored item and waits for its details. */
	private ItemActivity show(String key) throws Exception {
		controller = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("item", key)).setup();
		ViewGroup details = controller.get().findViewById(R.id.details_lay);
		waitFor(() -> details.getChildCount() > 0);
		return controller.get();
	}

	/** Runs the main looper until the condition holds, while background loaders post to it. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds of 10 ms, about 3 seconds, then the assertion fails instead of
		// hanging.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the dialog's button posted to the main looper before the test checks
		// the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(ItemActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(ItemActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private BitmapDrawable picture(int color) {
		// The bitmap is 6x4, so the pixels read later must lie within x 0..5 and y 0..3.
		Bitmap b = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return new BitmapDrawable(app.getResources(), b);
	}

	private static String key() {
		return UUID.randomUUID().toString();
	}

	@Test
	public void loginShowsFieldsTogglesPasswordAndCopyIsWipedOnResume() throws Exception {
		LoginItem item = new LoginItem(app, key(), 0, 1, 2);
		item.name = "Mail";
		item.setUrl(Uri.parse("https://mail.example"));
		item.setLogin("joe");
		item.setPassword("s3cret");
		item.setDescription("work");
		item.setSecretQuestion("pet?");
		item.setSecretAnswer("rex");
		LoginItem back = reopen(item);
		assertEquals("https://mail.example", back.getUrlString());
		assertEquals("joe", back.getLogin());
		assertEquals("s3cret", back.getPassword());
		assertEquals("work", back.getDescription());
		assertEquals("pet?", back.getSecretQuestion());
		assertEquals("rex", back.getSecretAnswer());

		ItemActivity a = show(item.lookupKey);
		assertEquals("Mail", text(a, R.id.name_txt));
		assertEquals("joe", text(a, R.id.login_txt));
		assertEquals("pet?", text(a, R.id.secret_question_txt));
		TextView password = a.findViewById(R.id.password_txt);
		// The password stays masked by a transformation method until its row is tapped.
		assertNotNull(password.getTransformationMethod());
		a.findViewById(R.id.login_item_password).performClick();
		assertNull(password.getTransformationMethod());

		a.findViewById(R.id.login_item_password).performLongClick();
		a.findViewById(R.id.clipboard).performClick();
		ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("s3cret", cb.getPrimaryClip().getItemAt(0).getText().toString());
		// A pause and resume must leave the clipboard holding an empty string instead of the
		// copied password.
		controller.pause().resume();
		assertEquals("", cb.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void creditCardShowsFieldsAndSharesPinUnderItsLabel() throws Exception {
		CreditCardItem item = new CreditCardItem(app, key(), 0, 0, 0);
		item.name = "Bank";
		item.setCardType(app, "MasterCard");
		item.setCardNumber("4111111111111111");
		item.setHolderName("Joe Doe");
		item.setExpiry(5, 2031);
		item.setCvv("123");
		item.setPin("9876");
		item.setNotes("gold");
		item.setFrontPicture(picture(Color.RED));
		item.setBackPicture(picture(Color.BLUE));
		CreditCardItem back = reopen(item);
		// Setting the card type to "MasterCard" also sets the icon type to vault_mastercard.
		assertEquals(ItemType.vault_mastercard, back.getIconType());
		assertEquals("MasterCard", back.getCardType());
		assertEquals("4111111111111111", back.getCardNumber());
		assertEquals("Joe Doe", back.getHolderName());
		assertEquals(5, back.getMonth());
		assertEquals(2031, back.getYear());
		assertEquals("123", back.getCvv());
		assertEquals("9876", back.getPin());
		assertEquals("gold", back.getNotes());
		assertEquals(Color.RED, back.getFrontPicture().getPixel(1, 1));
		assertEquals(Color.BLUE, back.getBackPicture().getPixel(1, 1));

		ItemActivity a = show(item.lookupKey);
		assertEquals("MasterCard", text(a, R.id.type_txt));
		assertEquals("9876", text(a, R.id.pin_txt));
		assertEquals("123", text(a, R.id.cvv_txt));
		assertTrue(shown(a, R.id.picture2_img));

		a.findViewById(R.id.nav_share).performClick();
		confirm();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains(app.getString(R.string.pin) + ": 9876"));
		assertTrue(body, body.contains(app.getString(R.string.item_cc_cvv) + ": 123"));
		// The share intent must carry exactly three streams.
		assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void creditCardWithoutTypeHasNoTypeIconAndHidesTypeRow() throws Exception {
		CreditCardItem item = new CreditCardItem(app, key(), 0, 0, 0);
		item.name = "Plain";
		// A card with no type set has no card icon type, and its type row stays hidden.
		assertNull(item.getCardIconType());
		item.setCardNumber("5500");
		wallet.saveItem(item, false, null);

		ItemActivity a = show(item.lookupKey);
		assertEquals("5500", text(a, R.id.number_txt));
		assertFalse(shown(a, R.id.credit_card_type));
	}

	@Test
	public void idCardShowsFields() throws Exception {
		IdCardItem item = new IdCardItem(app, key(), 0, 0, 0);
		item.name = "Passport";
		item.setFirstName("Ann");
		item.setLastName("Lee");
		item.setIdNumber("X123");
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field, so the reloaded expiry can be compared to the millisecond.
		c.clear();
		c.set(2030, Calendar.MARCH, 7);
		item.setExpiryDate(c);
		item.setNote("renew");
		item.setFrontPicture(picture(Color.GREEN));
		IdCardItem back = reopen(item);
		assertEquals("Ann", back.getFirstName());
		assertEquals("Lee", back.getLastName());
		assertEquals("X123", back.getIdNumber());
		assertEquals(c.getTimeInMillis(), back.getExpiryDate().getTimeInMillis());
		assertEquals("renew", back.getNote());
		assertEquals(Color.GREEN, back.getFrontPicture().getPixel(0, 0));
		assertNull(back.getBackPicture());

		ItemActivity a = show(item.lookupKey);
		assertEquals("Ann", text(a, R.id.first_name_txt));
		assertEquals(back.getExpiryDateString(), text(a, R.id.expiry_date_txt));
		assertFalse(shown(a, R.id.picture2_img));
	}

	@Test
	public void secretNoteAndPictureShowTheirContent() throws Exception {
		SecretNote note = new SecretNote(app, key(), 0, 0, 0);
		note.name = "Note";
		note.setContent("line1\nline2");
		note.setPicture(picture(Color.YELLOW));
		SecretNote backNote = reopen(note);
		assertEquals("line1\nline2", backNote.getContent());
		assertEquals(Color.YELLOW, backNote.getPicture().getPixel(2, 2));
		assertEquals("line1\nline2", text(show(note.lookupKey), R.id.content_txt));

		PictureItem pic = new PictureItem(app, key(), 0, 0, 0);
		pic.name = "Pic";
		pic.setBitmap(picture(Color.CYAN));
		assertEquals(Color.CYAN, reopen(pic).getBitmap().getPixel(5, 3));
		ImageView img = show(pic.lookupKey).findViewById(R.id.picture_img);
		assertEquals(Color.CYAN, ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void fileItemOpensDecryptedThroughProviderAndRemovesOriginal() throws Exception {
		byte[] data = new byte[5000];
		new java.util.Random(3).nextBytes(data);
		// With two dots in the name, the item name must be "report.final" and the extension "pdf".
		File source = new File(app.getCacheDir(), "report.final.pdf");
		try (FileOutputStream out = new FileOutputStream(source)) {
			out.write(data);
		}
		OtherItem item = new OtherItem(app, key(), source, 0, 0, 0);
		item.setExtraData(data);
		item.setDescription("tax");
		OtherItem back = reopen(item);
		assertEquals("report.final", back.name);
		assertEquals("pdf", back.extension);
		assertEquals(ItemType.vault_pdf_file, back.getIconType());
		assertArrayEquals(data, back.getData());
		assertEquals("tax", back.getDescriptionText());
		// The item keeps the absolute path of the imported original.
		assertEquals(source.getAbsolutePath(), back.getFilePath());

		ItemActivity a = show(item.lookupKey);
		assertEquals("tax", text(a, R.id.note));
		a.findViewById(R.id.open_file_btn).performClick();
		confirm();
		Intent view = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The file is handed out as a content URI, not a file path.
		assertEquals("content", view.getData().getScheme());
		assertEquals("application/pdf", view.getType());
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
			// The provider decrypts on another thread; the pipe may be read before it is filled.
			byte[] buf = new byte[1024];
			// At most 300 attempts with a 10 ms sleep between empty reads. The loop stops once all
			// 5000 bytes have arrived.
			for (int i = 0, n; i < 300 && got.size() < data.length; i++) {
				if ((n = in.read(buf)) > 0) got.write(buf, 0, n); else Thread.sleep(10);
			}
		}
		assertArrayEquals(data, got.toByteArray());

		a.findViewById(R.id.delete).performClick();
		confirm();
		// Deleting the original removes the source file and relabels the button.
		assertFalse(source.exists());
		assertEquals(app.getString(R.string.item_file_original_removed), text(a, R.id.delete));
	}

	@Test
	public void editReloadsRenamedItemAndDeleteClosesDetail() throws Exception {
		SecretNote note = new SecretNote(app, key(), 0, 0, 0);
		note.name = "Old";
		note.setContent("x");
		wallet.saveItem(note, false, null);
		ItemActivity a = show(note.lookupKey);

		a.findViewById(R.id.nav_edit).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(ItemEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(note.lookupKey, edit.getStringExtra("item"));

		// What the editor does on save: store, give the files a fresh key and tell the screens.
		note.name = "New";
		wallet.saveItem(note, false, null);
		String newKey = key();
		// renameItem moves the note to the new key, and the broadcast with that key makes the
		// screen reload it.
		wallet.renameItem(note, newKey, null);
		a.broadcastItemChanged(newKey);
		ViewGroup details = a.findViewById(R.id.details_lay);
		waitFor(() -> "New".equals(text(a, R.id.name_txt)) && details.getChildCount() > 0);

		a.findViewById(R.id.nav_delete).performClick();
		confirm();
		// After the delete the old key no longer loads, and the record under the new key is marked
		// deleted.
		assertFalse(wallet.isItemLoadable(note));
		assertTrue(wallet.loadItem(newKey, null).deleted);
		assertTrue(a.isFinishing());
	}
}
