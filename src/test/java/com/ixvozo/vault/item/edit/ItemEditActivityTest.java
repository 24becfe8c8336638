package com.ixvozo.vault.item.edit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.DrawableIds;
import com.ixvozo.vault.R;
import com.ixvozo.vault.WalletController;
import com.ixvozo.vault.item2.CreditCardItem;
import com.ixvozo.vault.item2.IdCardItem;
import com.ixvozo.vault.item2.ItemType;
import com.ixvozo.vault.item2.LoginItem;
import com.ixvozo.vault.item2.OtherItem;
import com.ixvozo.vault.item2.PictureItem;
import com.ixvozo.vault.item2.SecretNote;
import com.ixvozo.vault.item2.VaultItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each item type created in its editor, as from the add-item dialog, read back from the reopened vault. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemEditActivityTest {
	private final AVGWalletApplication app = (AVGWalletApplication) RuntimeEnvironment.getApplication();
	private final WalletController wallet = app.getWalletManager();
	private ActivityController<ItemEditActivity> controller;
	private ItemEditActivity activity;

	@Before
	public void openVault() {
		assertTrue(wallet.createKeyStore("1234"));
		// A maximal lock timeout keeps the vault open across the pauses caused by camera trips and
		// recreate().
		app.getSettingsManager().setLockTimeout(Integer.MAX_VALUE);
	}

	private void open(String newItemExtra) {
		controller = Robolectric.buildActivity(ItemEditActivity.class, new Intent(app, ItemEditActivity.class)
				.putExtra(newItemExtra, true).putExtra("screen", 1).putExtra("column", 2).putExtra("row", 3)).setup();
		activity = controller.get();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void idle() {
		// idleFor also runs tasks posted with a delay of up to 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Answers the screen the editor started for a result. */
	private void answer(int resultCode, Intent data) {
		ShadowActivity shadow = shadowOf(activity);
		// Each call answers the next pending started-for-result intent, so the answers must come
		// in the order the screens were started.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
	}

	/** Takes a 40x30 photo of one colour with a "take" button: camera and crop both answer OK. */
	private void shoot(View take, int color) throws Exception {
		take.performClick();
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		// The photo is written before the answers so that it is already in place when the two OK
		// results arrive.
		try (OutputStream out = activity.openFileOutput("tmp_picture", 0)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The first OK answers the camera, the second answers the crop.
		answer(Activity.RESULT_OK, null);
		answer(Activity.RESULT_OK, null);
	}

	private static void assertPicture(int color, Bitmap b) {
		assertEquals(40, b.getWidth());
		// Width 40 shows the picture was not rescaled, and (20, 15) is the centre pixel. The mask
		// drops alpha and the low 4 bits of each channel, for example RED 0xFFFF0000 becomes
		// 0xF00000.
		assertEquals(color & 0xF0F0F0, b.getPixel(20, 15) & 0xF0F0F0); // gallery pictures pass through JPEG
	}

	private View in(int group, int id) {
		return activity.findViewById(group).findViewById(id);
	}

	/** Runs the main looper until the editor's worker thread has brought about done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 seconds, before the assertion fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Names the item, saves it (removing imported originals if asked), reopens the vault, reads the item. */
	private VaultItem saveAndReopen(String name, boolean removeOriginals) throws Exception {
		type(R.id.name_txt_edit, name);
		activity.findViewById(R.id.right_half).performClick();
		if (removeOriginals) {
			// The positive button of the latest dialog agrees to removing the imported originals.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		waitFor(activity::isFinishing);
		wallet.closeKeyStore();
		assertTrue(wallet.createKeyStore("1234"));
		List<VaultItem> items = wallet.loadAllItems(null);
		// Each test must leave exactly one stored item.
		assertEquals(1, items.size());
		VaultItem item = items.get(0);
		assertEquals(Arrays.asList(name, 1, 2, 3), Arrays.asList(item.name, item.page, item.column, item.row));
		return wallet.loadItemData(item, null);
	}

	@Test
	public void withoutExtrasOrDraftTheEditorCloses() {
		// Only create() runs: with no extras and no draft the editor is already finishing.
		ActivityController<ItemEditActivity> c = Robolectric.buildActivity(ItemEditActivity.class).create();
		assertTrue(c.get().isFinishing());
		c.destroy();
	}

	@Test
	public void loginItemWithPickedIconThenEdited() throws Exception {
		open("new_item_login_item");
		type(R.id.url_txt_edit, "https://bank.example");
		type(R.id.login_txt_edit, "me");
		type(R.id.password_txt_edit, "secret");
		type(R.id.description_txt_edit, "main account");
		type(R.id.secret_question_txt_edit, "pet?");
		type(R.id.secret_answer_txt_edit, "cat");
		activity.findViewById(R.id.thumbnail_img).performClick();
		IconPickerActivity picker = Robolectric.buildActivity(IconPickerActivity.class).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.icon_picker_grid);
		// The grid is scanned for the position of the vault_bank icon.
		int pos = 0;
		while ((Integer) grid.getAdapter().getItem(pos) != DrawableIds.vault_bank) pos++;
		grid.performItemClick(null, pos, pos);
		assertTrue(picker.isFinishing());
		// The picker's own result code is passed back to the editor as the answer to the thumbnail
		// click.
		answer(shadowOf(picker).getResultCode(), null);

		LoginItem login = (LoginItem) saveAndReopen("Bank", false);
		assertEquals(Arrays.asList("https://bank.example", "me", "secret", "main account", "pet?", "cat"),
				Arrays.asList(login.getUrlString(), login.getLogin(), login.getPassword(), login.getDescription(),
						login.getSecretQuestion(), login.getSecretAnswer()));
		assertEquals(ItemType.vault_bank, login.getIconType());

		controller = Robolectric.buildActivity(ItemEditActivity.class,
				new Intent(app, ItemEditActivity.class).putExtra("item", login.lookupKey)).setup();
		activity = controller.get();
		// Editing an existing item fills the fields from the worker thread, so the test waits for
		// the password field.
		waitFor(() -> activity.findViewById(R.id.password_txt_edit) != null);
		assertEquals("secret", ((EditText) activity.findViewById(R.id.password_txt_edit)).getText().toString());
		type(R.id.password_txt_edit, "new secret");
		assertEquals("new secret", ((LoginItem) saveAndReopen("Bank", false)).getPassword());
	}

	@Test
	public void creditCardWithDeletedBackPicture() throws Exception {
		open("new_item_credit_card");
		((Spinner) activity.findViewById(R.id.credit_card_type_spinner)).setSelection(2);
		// Idling lets the spinner's selection take effect. Position 2 saves as the Amex type, as
		// asserted below.
		idle();
		type(R.id.number_txt_edit, "4111111111111111");
		type(R.id.first_name_txt_edit, "Jan Novak");
		((Spinner) activity.findViewById(R.id.expiry_month_spinner)).setSelection(5);
		((Spinner) activity.findViewById(R.id.expiry_year_spinner)).setSelection(2030 - 2013 + 1);
		// In the spinners above, month position 5 saves as month 5, and year position 2030 - 2013
		// + 1 = 18 saves as 2030.
		type(R.id.cvv_txt_edit, "123");
		type(R.id.pin_txt_edit, "4321");
		type(R.id.description_txt_edit, "travel");
		shoot(in(R.id.frontside_selector, R.id.image_take), Color.RED);
		shoot(in(R.id.backside_selector, R.id.image_take), Color.BLUE);
		// the back picture is deleted again through its picture options
		activity.findViewById(R.id.picture2_img).performClick();
		// Option 3 of the picture options deletes the back picture.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);

		CreditCardItem card = (CreditCardItem) saveAndReopen("Travel card", false);
		assertEquals(Arrays.asList(activity.getString(R.string.item_cc_amex), "4111111111111111", "Jan Novak", 5, 2030,
				"123", "4321", "travel"), Arrays.asList(card.getCardType(), card.getCardNumber(), card.getHolderName(),
				card.getMonth(), card.getYear(), card.getCvv(), card.getPin(), card.getNotes()));
		assertEquals(ItemType.vault_amex, card.getIconType());
		assertPicture(Color.RED, card.getFrontPicture());
		assertNull(card.getBackPicture());
	}

	@Test
	public void idCardWithExpiryAndImportedBackPicture() throws Exception {
		open("new_item_id");
		type(R.id.first_name_txt_edit, "Jan");
		type(R.id.last_name_txt_edit, "Novak");
		type(R.id.id_1_txt_edit, "AB123");
		type(R.id.description_txt_edit, "passport");
		activity.findViewById(R.id.date_picker).performClick();
		AlertDialog dateDialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) shadowOf(dateDialog).getView()).updateDate(2031, 0, 17);
		// Month 0 is January here, and the expiry reads back as 2031, 0, 17.
		dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		shoot(in(R.id.frontside_selector, R.id.image_take), Color.RED);
		// the back picture comes from a gallery file, which the user then removes from the device
		File original = new File(app.getCacheDir(), "back.png");
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (OutputStream out = new FileOutputStream(original)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		in(R.id.backside_selector, R.id.image_choose).performClick();
		// The gallery answer carries the file URI, and the following OK answers the crop.
		answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(original)));
		answer(Activity.RESULT_OK, null);
		// a look in the gallery for another back picture is cancelled: the chosen one stays
		activity.findViewById(R.id.picture2_img).performClick();
		// Option 2 opens the gallery. A cancelled result must keep the back picture already
		// chosen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		answer(Activity.RESULT_CANCELED, null);

		IdCardItem id = (IdCardItem) saveAndReopen("Passport", true);
		assertEquals(Arrays.asList("Jan", "Novak", "AB123", "passport"),
				Arrays.asList(id.getFirstName(), id.getLastName(), id.getIdNumber(), id.getNote()));
		Calendar expiry = id.getExpiryDate();
		assertEquals(Arrays.asList(2031, 0, 17), Arrays.asList(expiry.get(Calendar.YEAR), expiry.get(Calendar.MONTH),
				expiry.get(Calendar.DAY_OF_MONTH)));
		assertPicture(Color.RED, id.getFrontPicture());
		assertPicture(Color.BLUE, id.getBackPicture());
		// Because removal of originals was confirmed on save, the gallery file is gone.
		assertFalse(original.exists());
	}

	@Test
	public void secretNoteDraftSurvivesTripToCamera() throws Exception {
		open("new_item_secret_note");
		type(R.id.content_txt_edit, "the code is 42");
		shoot(activity.findViewById(R.id.image_take), Color.GREEN);
		// the picture is tapped for "take new"; meanwhile the system rebuilds the screen
		activity.findViewById(R.id.picture_img).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// recreate() rebuilds the editor while the camera trip is pending, and the draft's picture
		// must survive it.
		activity = controller.recreate().get();
		assertPicture(Color.GREEN, ((android.graphics.drawable.BitmapDrawable)
				((ImageView) activity.findViewById(R.id.picture_img)).getDrawable()).getBitmap());

		SecretNote note = (SecretNote) saveAndReopen("Safe", false);
		assertEquals("the code is 42", note.getContent());
		assertPicture(Color.GREEN, note.getPicture());
	}

	@Test
	public void pictureItem() throws Exception {
		open("new_item_picture");
		shoot(activity.findViewById(R.id.image_take), Color.YELLOW);
		assertPicture(Color.YELLOW, ((PictureItem) saveAndReopen("Holiday", false)).getBitmap());
	}

	@Test
	public void fileItemKeepsTheFileBytes() throws Exception {
		File file = new File(app.getCacheDir(), "report.pdf");
		byte[] bytes = "%PDF-1.4 tax return".getBytes("UTF-8");
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		open("new_item_other_item");
		answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Importing the file fills in the name without its extension.
		assertEquals("report", ((EditText) activity.findViewById(R.id.name_txt_edit)).getText().toString());
		type(R.id.note, "2024");

		OtherItem other = (OtherItem) saveAndReopen("report", false);
		assertArrayEquals(bytes, other.getData());
		assertEquals(Arrays.asList("2024", "pdf", ItemType.vault_pdf_file),
				Arrays.asList(other.getDescriptionText(), other.extension, other.getIconType()));
	}

	@Test
	public void invalidFieldsAreRefusedWithTheirMessage() throws Exception {
		open("new_item_credit_card");
		type(R.id.name_txt_edit, "Card");
		type(R.id.cvv_txt_edit, "12");
		activity.findViewById(R.id.right_half).performClick();
		assertEquals(activity.getString(R.string.item_field_missing), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// Pausing stores the draft, including a draft refused on save, as the temporary item.
		controller.pause(); // the refused draft is still kept for a trip to the camera
		assertEquals("12", ((CreditCardItem) wallet.loadTemporaryItem()).getCvv());

		open("new_item_picture");
		type(R.id.name_txt_edit, "Empty");
		activity.findViewById(R.id.right_half).performClick();
		assertEquals(activity.getString(R.string.item_picture_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// A picture item without a picture is refused, and nothing is stored.
		assertTrue(wallet.loadAllItems(null).isEmpty());
	}
}
