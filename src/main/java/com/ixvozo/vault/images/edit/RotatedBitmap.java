/*
 * Pairs a bitmap with a rotation in degrees and derives how it looks once turned: the width and
 * height it then covers and a matrix that rotates it about its center into those bounds. The
 * rotation starts at 0 and is never validated.
 */
package com.ixvozo.vault.images.edit;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatedBitmap {
	private Bitmap bitmap;
	private int rotation;

	public RotatedBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.rotation = 0;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getRotation() {
		return rotation;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Matrix getRotationMatrix() {
		Matrix m = new Matrix();
		if (rotation != 0) {
			/*
			 * Move the bitmap's center to the origin, rotate around it and
			 * then move it to the center of the rotated bounds.
			 */
			m.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
			m.postRotate(rotation);
			m.postTranslate(getDisplayWidth() * 0.5f, getDisplayHeight() * 0.5f);
		}
		return m;
	}

	public boolean isSideways() {
		// An odd number of quarter turns means sideways: 90 gives 1 and 270 gives 3, both true,
		// while 180 gives 2. Integer division truncates, so 45 counts as 0 turns.
		return ((rotation / 90) % 2) != 0;
	}

	public int getDisplayHeight() {
		return isSideways() ? bitmap.getWidth() : bitmap.getHeight();
	}

	public int getDisplayWidth() {
		return isSideways() ? bitmap.getHeight() : bitmap.getWidth();
	}

}
