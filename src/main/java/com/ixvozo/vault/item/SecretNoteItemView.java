/*
 * Shows a secret note's text and optional picture. The text row and bottom separator are hidden
 * when the note is null or its content is empty, and the picture is hidden when it is null. A long
 * press on the text row hands the content to listener.enterCopyMode under the description label.
 */
package com.ixvozo.vault.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;
import com.ixvozo.vault.item2.SecretNote;

public class SecretNoteItemView extends FrameLayout {
	private final TextView contentText;
	private final ImageView pictureImage;

	private SecretNote secretNote;

	public SecretNoteItemView(final AVGWalletActivity context,
			final ItemView listener, final SecretNote secretNote) {
		super(context);

		this.secretNote = secretNote;

		context.getLayoutInflater().inflate(R.layout.item_secret_note, this);

		contentText = (TextView) findViewById(R.id.content_txt);
		pictureImage = (ImageView) findViewById(R.id.picture_img);

		// A null note counts as empty, so both the text row and its separator are hidden.
		boolean descriptionEmpty = (secretNote == null || TextUtils
				.isEmpty(secretNote.getContent()));

		findViewById(R.id.secret_note_item_description).setVisibility(
				descriptionEmpty ? View.GONE : View.VISIBLE);
		findViewById(R.id.sep_bottom).setVisibility(
				descriptionEmpty ? View.GONE : View.VISIBLE);

		if (secretNote != null) {
			contentText.setText(secretNote.getContent());

			// Picture visibility is set only for a non-null note; with a null note the image keeps
			// its visibility from the layout.
			pictureImage.setImageBitmap(secretNote.getPicture());
			pictureImage
					.setVisibility(secretNote.getPicture() != null ? View.VISIBLE
							: View.GONE);
		}

		findViewById(R.id.secret_note_item_description).setOnLongClickListener(
				new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						listener.enterCopyMode(getResources().getString(
								R.string.description), secretNote != null ? secretNote.getContent() : "",
								v);
						return true;
					}
				});
	}
	
	public SecretNote getSecretNote(){
		return secretNote;
	}
}
