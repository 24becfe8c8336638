package com.ixvozo.vault.images.edit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.Surface;

import java.io.Closeable;

public class BitmapUtils
{
	/**
	 * Will fit a bitmap into a given size. It will scale the bitmap if
	 * necessary keeping the same size ratio and then crop the bitmap to the
	 * given size. May allocate 2 bitmaps: a scaled working bitmap and then a
	 * new bitmap that will be bounded by the given size.
	 * 
	 * @param matrix
	 *            a working matrix to use.
	 * @param bitmap
	 *            the bitmap to fit/crop
	 * @param width
	 *            the width of the output bitmap
	 * @param height
	 *            the height of the output bitmap
	 * @param scaleIntoSize
	 *            whether a bitmap smaller than the given size is scaled
	 *            instead of being centered unscaled
	 * @return a working bitmap
	 */
	public static Bitmap fitAndCrop(Matrix matrix, Bitmap bitmap, int width, int height, boolean scaleIntoSize)
	{
		Bitmap out = null;
		/*
		 * set a rectangle that bound the bitmap.
		 */
		int diffW = bitmap.getWidth() - width;
		int diffH = bitmap.getHeight() - height;

		// Scales and crops when asked to, or when the bitmap covers the target in both dimensions.
		// Otherwise it is drawn unscaled and centered on a new canvas.
		if (scaleIntoSize || diffW >= 0 && diffH >= 0)
		{
			float bitmapWidth = bitmap.getWidth();
			float bitmapHeight = bitmap.getHeight();
			// A source wider than the target ratio is scaled to the target height, and its width
			// is cropped. For 2000x1000 into 400x400, s = 0.4 gives 800x400, cropped from x = 200.
			if (bitmapWidth / bitmapHeight > (float) width / height)
			{
				float s = height / bitmapHeight;
				// skip scaling when the image would shrink by at most 10%
				if (s < 0.9F || s > 1F)
				{
					matrix.setScale(s, s);
				}
				else
				{
					matrix = null;
				}
			}
			else
			{
				float s = width / bitmapWidth;
				if (s < 0.9f || s > 1f)
				{
					matrix.setScale(s, s);
				}
				else
				{
					// skip scaling when the image would shrink by at most 10%
					matrix = null;
				}
			}

			Bitmap working;
			if (matrix != null)
			{
				working = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			else
			{
				working = bitmap;
			}

			// Overflow is halved below, so the crop is centered.
			int left = Math.max(0, working.getWidth() - width);
			int top = Math.max(0, working.getHeight() - height);

			out = Bitmap.createBitmap(working, left / 2, top / 2, width, height);
			if (working != bitmap)
			{
				// only recycle working if it was created in this method (matrix was set)
				working.recycle();
			}
		}
		else
		{
			// New ARGB_8888 bitmap; area not covered by the source stays transparent.
			out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(out);

			int offsetWorkingX = Math.max(0, diffW / 2);
			int offsetWorkingY = Math.max(0, diffH / 2);
			// For 300x500 into 400x400: src is x 0..300, y 50..450, and dest is x 50..350, y
			// 0..400.
			Rect src = new Rect(offsetWorkingX, offsetWorkingY, offsetWorkingX + Math.min(width, bitmap.getWidth()), offsetWorkingY + Math.min(height, bitmap.getHeight()));

			int offsetX = (width - src.width()) / 2;
			int offsetY = (height - src.height()) / 2;

			Rect dest = new Rect(offsetX, offsetY, width - offsetX, height - offsetY);
			canvas.drawBitmap(bitmap, src, dest, null);
		}
		return out;
	}

	/**
	 * Ignores null and swallows anything close throws.
	 */
	public static void closeQuietly(Closeable closeable)
	{
		try
		{
			if (closeable != null)
			{
				closeable.close();
			}
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Rotates the supplied bitmap by the given angle.
	 * 
	 * @param bitmap
	 *            Bitmap.
	 * @param angle
	 *            Angle of rotation required.
	 * @return Rotated Bitmap.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, float angle)
	{
		Matrix rotationMatrix = new Matrix();
		rotationMatrix.postRotate(angle);
		// createBitmap sizes the result to the rotated bounds, so 90 or 270 swaps width and
		// height.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
	}

	/**
	 * Returns the activity's current display rotation.
	 * 
	 * @param activity
	 *            the activity.
	 * @return the rotation in degrees.
	 */
	public static int getDisplayRotation(Activity activity)
	{
		switch (activity.getWindowManager()
						.getDefaultDisplay()
						.getRotation())
		{
		case Surface.ROTATION_90:
			return 90;

		case Surface.ROTATION_180:
			return 180;

		case Surface.ROTATION_270:
			return 270;

		// Unrecognised rotation values are treated as 0.
		default:
			return 0;
		}
	}
}
