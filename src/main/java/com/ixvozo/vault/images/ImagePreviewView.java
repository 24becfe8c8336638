/*
 * Wraps a zoomable ImageViewTouch, fitted to the screen, inside the app's view shell with the top
 * action bar hidden. It keeps the last bitmap it was given so the activity can read it back for
 * sharing.
 */
package com.ixvozo.vault.images;

import android.graphics.Bitmap;
import android.view.View;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletView;
import com.ixvozo.vault.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ImagePreviewView extends AVGWalletView {
	/** imageview **/
	private ImageViewTouch imageView;
	private Bitmap bitmap;
	
	
	
	public ImagePreviewView(AVGWalletActivity parentActivity) {
		super(parentActivity);
		
		hideActionBarTop();
		
		View content = inflate(parentActivity, R.layout.image_preview, null);
		setContent(content);
		
		imageView = (ImageViewTouch)findViewById(R.id.image_view);
		imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
	}
	
	/**
	 * Passing null clears both the displayed image and the stored reference.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		imageView.setImageBitmap(bitmap);		
	}
	
	Bitmap getBitmap() {
		return bitmap;
	}
	
}
