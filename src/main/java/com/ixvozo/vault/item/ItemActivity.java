/*
 * Shows one vault item, loaded through ItemView from the file name in the "item" extra, and keeps
 * it current through three registered intent handlers: a cloud sync or an edit of the same item
 * reloads it, and a deletion of its file closes the screen. Tapping a picture saves it as a JPEG
 * in private storage and opens the preview screen for it.
 */
package com.ixvozo.vault.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.IntentHandler;
import com.ixvozo.vault.R;
import com.ixvozo.vault.images.ImagePreviewActivity;
import com.ixvozo.vault.item2.VaultItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class ItemActivity extends AVGWalletActivity
{
	ItemView itemView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String filename = getIntent().getStringExtra("item");

		itemView = new ItemView(this);
		itemView.setItem(filename);

		// Captured once, so the handlers keep matching this item after ItemView shows a reloaded
		// copy; when no item loaded it is null, and TextUtils.equals then matches only a null
		// extra.
		final String itemId = itemView.getItem() != null
				? itemView.getItem().itemId
				: null;
		setContentView(itemView);

		registerIntentHandler("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED", new IntentHandler()
			{
				@Override
				public void handleIntent(Context context, Intent intent)
				{
					// Sync events for other items are ignored; a match reloads from the synced
					// file name.
					if (TextUtils.equals(intent.getStringExtra("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED_ITEM_ID"), itemId))
					{
						itemView.setItem(intent.getStringExtra("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED_ITEM_FILE_NAME"));
					}
				}
			});

		registerIntentHandler("com.ixvozo.wallet.item.edit.item_changed", new IntentHandler()
			{
				@Override
				public void handleIntent(Context context, Intent intent)
				{
					// The extra is the file name (lookupKey) the saved item got; it is this item
					// when the id stored in it matches.
					final String filename = intent.getStringExtra("com.ixvozo.wallet.item.edit.item_id");
					try
					{
						// A load failure is printed and the current item stays on screen.
						VaultItem changed = ((AVGWalletApplication) getApplication()).getWalletManager().loadItem(filename, null);
						if (changed != null && TextUtils.equals(changed.itemId, itemId))
						{
							itemView.setItem(changed);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});

		registerIntentHandler("item_deleted", new IntentHandler()
			{

				@Override
				public void handleIntent(Context context, Intent intent)
				{
					// Deletion is matched by file name (lookupKey), not by item id.
					if (itemView.getItem() != null && TextUtils.equals(intent.getStringExtra("item_deleted_filename"), itemView.getItem().lookupKey))
					{
						closeItem();
					}
				}

			});
	}

	@Override
	protected void onDestroy()
	{
		itemView.removeDetails();
		super.onDestroy();
	}

	@Override
	public void closeItem()
	{
		finish();
	}

	@Override
	public void goBack()
	{
		closeItem();
	}

	public void onImageClicked(View v)
	{
		if (v != null && v instanceof ImageView)
		{
			Bitmap bitmap;
			ImageView iv = (ImageView) v;
			// getCurrent resolves a container drawable to the one showing now, so only a plain
			// bitmap is previewed.
			Drawable d = iv.getDrawable()
							.getCurrent();

			if (d != null && d instanceof BitmapDrawable)
			{
				// start the pop up image view
				bitmap = ((BitmapDrawable) d).getBitmap();
				if (bitmap != null)
				{
					try
					{
						// The same private file is overwritten on each tap, written as JPEG at
						// quality 90.
						OutputStream out = openFileOutput("tmp_picture", Context.MODE_PRIVATE);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();
						Intent intent = new Intent(this, ImagePreviewActivity.class);
						intent.setData(Uri.fromFile(new File("tmp_picture")));
						// The image's content description becomes the preview title.
						intent.putExtra("com.ixvozo.vault.TITLE", (String) iv.getContentDescription());
						startActivity(intent);
					}
					catch (FileNotFoundException e)
					{
						// Either write failure shows the same toast and no preview opens.
						e.printStackTrace();
						Toast.makeText(this, R.string.image_preview_failed, Toast.LENGTH_SHORT).show();
					}
					catch (IOException e)
					{
						e.printStackTrace();
						Toast.makeText(this, R.string.image_preview_failed, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
}
