package com.ixvozo.vault.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.ixvozo.vault.media.SampledBitmapDecoder;

import java.lang.ref.WeakReference;

/**
 * Decodes the first URI off the main thread and shows the result on the view if that view still
 * exists.
 */
public class AsyncImageLoader extends AsyncTask<Uri, Void, Bitmap> {
	
	/*** private data ****/
	private int maxWidth;
	private int maxHeight;
	/**
	 * A weak reference, so a pending task does not keep the view or its activity alive.
	 */
	private WeakReference<ImageView> imageViewRef;
	private ImageLoadCallback callback;

	@Override
	protected Bitmap doInBackground(Uri... params) {
		return decodeBitmap(params);
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		showBitmap(bitmap);
	}
	
	public AsyncImageLoader(int maxWidth, int maxHeight, ImageView imageView, ImageLoadCallback callback) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		imageViewRef = new WeakReference<ImageView>(imageView);
		this.callback = callback;
	}
	
	/**
	 * Override this method in order to bypass decoding, or to decode in different way
	 */
	protected Bitmap decodeBitmap(Uri ... params) {
		// Runs on the background thread; the context comes from the view, and a view already
		// collected gets nothing decoded.
		ImageView iv = imageViewRef.get();
		if (iv == null) {
			return null;
		}
		Context ctx = iv.getContext();
		return SampledBitmapDecoder.decodeSampledBitmap(ctx, params[0], maxWidth, maxHeight, true);
	}
		
	protected void showBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			if (imageViewRef == null) {
				bitmap.recycle();
			} else {
				ImageView iv = imageViewRef.get();				
				// If the view has been collected, the bitmap is not shown and the callback is not
				// called.
				if (iv != null) {
					iv.setImageBitmap(bitmap);
					// here we know that the bitmap is properly set over given image view
					if (callback!= null) {
						// Runs on the main thread, since this is reached from onPostExecute.
						callback.onImageLoaded(bitmap);
					}
				}
			}
		}			
	}	
};
