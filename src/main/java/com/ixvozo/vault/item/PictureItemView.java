/*
 * Shows a picture item's bitmap in one image view. The view is hidden when there is no item or no
 * bitmap. The item is kept only so getPicture can return it.
 */
package com.ixvozo.vault.item;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;
import com.ixvozo.vault.item2.PictureItem;

public class PictureItemView extends FrameLayout {
	private PictureItem picture;
	private final ImageView pictureImage;

	public PictureItemView(AVGWalletActivity activity, PictureItem picture) {
		super(activity);
		this.picture = picture;

		activity.getLayoutInflater().inflate(R.layout.item_picture, this);
		pictureImage = (ImageView) findViewById(R.id.picture_img);

		// A null item is tolerated: the image is hidden and its bitmap set to null.
		pictureImage
				.setVisibility((picture != null) && (picture.getBitmap() != null) ? View.VISIBLE
						: View.GONE);
		pictureImage.setImageBitmap(picture == null ? null : picture
				.getBitmap());
	}

	public PictureItem getPicture() {
		return picture;
	}
}
