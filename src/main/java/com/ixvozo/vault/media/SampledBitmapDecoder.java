package com.ixvozo.vault.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images from a Uri at a reduced size to keep memory use low.
 */
public final class SampledBitmapDecoder {
	private static final String TAG = SampledBitmapDecoder.class.getSimpleName();
	
	/*
	 * A no-op constructor to prevent instantiation of the class.
	 */
	private SampledBitmapDecoder() {
	}

    /**
	 * @param context
	 *            a valid {@link Context}.
	 * @param uri
	 *            references the original input stream.
	 * @param requestedWidth
	 *            the caller's requested width.
	 * @param requestedHeight
	 *            the caller's requested height.
	 * @param downSamplePowerOfTwoOnly
	 *            specifies if the client wants to receive down-sampling factor
	 *            that is power-of-two.
	 * @return a down-sampled {@link Bitmap} that matches the caller's
	 *         {@link Bitmap} needs.
	 */
	public static Bitmap decodeSampledBitmap(Context context, Uri uri,
			int requestedWidth, int requestedHeight,
			boolean downSamplePowerOfTwoOnly) {
		if (null == uri) {
			throw new IllegalArgumentException(
					"input stream uri can't be null");
		}

		// Both requested dimensions must be positive; this is also required by
		// calculateInSampleSize.
		if (0 >= requestedHeight || 0 >= requestedWidth) {
			throw new IllegalArgumentException(
					"reqWidth and reqHeight can't be 0 or negative");
		}

		// Raw height and width of the uri
		final BitmapFactory.Options opts = new BitmapFactory.Options();

		// First decode with inJustDecodeBounds=true to check dimensions
		opts.inJustDecodeBounds = true;
		InputStream stream = null;
		
		try {
			// The first pass reads only the image bounds. A stream cannot be rewound, so the Uri
			// is opened a second time for the real decode.
			stream = context.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		
		if(stream == null) {
			return null;
		}
		
		try{
			
			BitmapFactory.decodeStream(stream, null, opts);
			// Calculate inSampleSize
			final int imageHeight = opts.outHeight;
			final int imageWidth = opts.outWidth;
	
			// An invalid image is discovered, no need to continue any further
			// processing
			if (0 >= imageWidth || 0 >= imageHeight) {
				return null;
			}
			
			opts.inSampleSize = calculateInSampleSize(imageWidth,
				imageHeight, requestedWidth, requestedHeight,
				downSamplePowerOfTwoOnly);
		}finally{
			try { 
				if(stream != null)
					stream.close(); 
			} catch (IOException e) {}
		}
		
		// Must be reset, or the second decode would again return no bitmap and only fill in the
		// bounds.
		opts.inJustDecodeBounds = false;
		
		stream = null;
		try {
				stream = context.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		try{
			if(stream != null){
				// Decode bitmap with inSampleSize set
				return BitmapFactory.decodeStream(stream, null, opts);
			}
		}finally{
			try { 
				if(stream != null)
					stream.close(); 
			} catch (IOException e) {}
		}
		
		// Reached only when the second open fails or returns null.
		return null;
	}

	

	/**
	 * Calculates the sample factor for decoding stream.
	 * 
	 * @param imageWidth
	 *            the actual image width.
	 * @param imageHeight
	 *            the actual image height.
	 * @param requestedWidth
	 *            the caller's requested width.
	 * @param requestedHeight
	 *            the caller's requested height.
	 * @param downSamplePowerOfTwoOnly
	 *            whether the factor must be a power of two.
	 * @return The New Sample factor.
	 */
	public static int calculateInSampleSize(int imageWidth, int imageHeight,
			int requestedWidth, int requestedHeight,
			boolean downSamplePowerOfTwoOnly) {
		// Raise an exception if any of the numeric args are illegal
		if (0 >= imageHeight || 0 >= imageWidth || 0 >= requestedWidth
				|| 0 >= requestedHeight) {
			throw new IllegalArgumentException(
					"Height or Width cannot be 0 or negative");
		}

		// Height and width values of the uri
		int inSampleSize = 1;

		// A factor of 1 is kept when the image already fits in both dimensions.
		if (imageHeight > requestedHeight || imageWidth > requestedWidth) {
			if (downSamplePowerOfTwoOnly) {
				// Doubles while both sides of the next factor still reach their request, like the
				// other branch. For example, 1000x800 with a 300x300 request gives 1, 2: 250x200
				// at 4 would be too small, so 2 is returned.
				while ((imageWidth / (inSampleSize * 2)) >= requestedWidth
						&& (imageHeight / (inSampleSize * 2)) >= requestedHeight) {
					inSampleSize *= 2;
				}
			} else {
				final int heightRatio = (int) Math
						.floor((float) imageHeight / requestedHeight);

				final int widthRatio = (int) Math
						.floor((float) imageWidth / requestedWidth);

				// Choose the smallest ratio as inSampleSize value, this will
				// guarantee a final image with both dimensions larger than or
				// equal to the requested height and width.
				inSampleSize = (heightRatio < widthRatio) ? heightRatio
						: widthRatio;

				// Never go below a factor of 1
				if (0 >= inSampleSize) {
					inSampleSize = 1;
				}
			}
		}

		return inSampleSize;
	}
}
