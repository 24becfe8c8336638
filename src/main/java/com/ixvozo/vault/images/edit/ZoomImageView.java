/*
 * An ImageView in matrix mode that shows one rotated bitmap fitted to the view and lets subclasses
 * zoom and pan it. The drawn matrix is baseMatrix followed by suppMatrix: the base fits and
 * centers the bitmap for the current view size and is rebuilt on each layout, while the
 * supplementary one holds the user's zoom and pan and survives layout. A bitmap set before the
 * view has a width is stored as a pending call that onLayout replays. Replaced bitmaps go to the
 * recycler when it is non-null.
 */
package com.ixvozo.vault.images.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

abstract class ZoomImageView extends ImageView
{
	int left, top, right, bottom;

	// These matrices will be used to scale points of the image
	protected Matrix baseMatrix = new Matrix();
	protected Matrix suppMatrix = new Matrix();

	private final Matrix displayMatrix = new Matrix();

	private final float[] matrixValues = new float[9];

	// The current bitmap being displayed.
	protected final RotatedBitmap bitmapHolder = new RotatedBitmap(null);

	/**
	 * Layout size from onLayout, -1 until the first layout; getDefaultScale divides by these.
	 */
	int viewWidth = -1;
	int viewHeight = -1;

	/**
	 * Upper limit for zoomToPoint, reset by setBitmapHolder.
	 */
	float maxScale;

	protected Handler handler = new Handler();

	/**
	 * Deferred setBitmapHolder call; a newer one replaces an older one.
	 */
	private Runnable pendingRunnable = null;
	private BitmapRecycler recycler;

	public ZoomImageView(Context context)
	{
		super(context);
		initMatrixScaleType();
	}

	public ZoomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initMatrixScaleType();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;

		viewWidth = right - left;
		viewHeight = bottom - top;

		// Cleared before running, so a call that defers again stores a fresh runnable instead of
		// being wiped.
		Runnable r = pendingRunnable;
		if (r != null)
		{
			pendingRunnable = null;
			r.run();
		}

		// Only the base matrix is refit to the new size; suppMatrix is kept, so zoom and pan carry
		// across layout changes.
		if (bitmapHolder.getBitmap() != null)
		{
			computeFitMatrix(bitmapHolder, baseMatrix);
			setImageMatrix(getDisplayMatrix());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && getScale() > 1.0f)
		{
			// Back first resets the zoom instead of leaving.
			zoomTo(1.0f);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Change the source of the ZoomImageView to a Bitmap. The ZoomImageView is not reset when changing the source in this way.
	 * Configuring the ZoomImageView is the responsibility of the caller.
	 * 
	 * @param bitmap
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		// Goes through applyBitmap with rotation 0, so the holder and recycler stay in step, but
		// no matrix is recomputed.
		applyBitmap(bitmap, 0);
	}

	private void applyBitmap(Bitmap bitmap, int rotation)
	{
		super.setImageBitmap(bitmap);
		Drawable d = getDrawable();
		if (d != null)
		{
			d.setDither(true);
		}
		Bitmap old = bitmapHolder.getBitmap();
		bitmapHolder.setBitmap(bitmap);
		bitmapHolder.setRotation(rotation);
		// The old bitmap is passed on only when it differs from the new one, so re-setting the
		// same bitmap never recycles a displayed one.
		if (old != null && old != bitmap && recycler != null)
		{
			recycler.recycle(old);
		}
	}

	public void setBitmap(Bitmap bitmap, final boolean resetSupp)
	{
		setBitmapHolder(new RotatedBitmap(bitmap), resetSupp);
	}

	public void setBitmapHolder(final RotatedBitmap bitmap, final boolean resetSupp)
	{
		// Before layout the fit would be computed against a zero size, so the call is stored and
		// replayed from onLayout.
		if (getWidth() <= 0)
		{
			pendingRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						setBitmapHolder(bitmap, resetSupp);
					}
				};
			return;
		}

		if (bitmap.getBitmap() != null)
		{
			// Set initial matrix - will fit image into the View's bounds.
			computeFitMatrix(bitmap, baseMatrix);
			// The fit uses the incoming holder, since bitmapHolder still holds the old bitmap
			// until applyBitmap runs.
			applyBitmap(bitmap.getBitmap(), bitmap.getRotation());
		}
		else
		{
			baseMatrix.reset();
			setImageBitmap(null);
		}

		if (resetSupp)
		{
			suppMatrix.reset();
		}
		setImageMatrix(getDisplayMatrix());
		// Runs last because getDefaultScale reads the bitmap just stored; with no bitmap the limit
		// is 1.
		maxScale = getDefaultScale();
	}

	protected void centerImage(boolean horizontal, boolean vertical)
	{
		if (bitmapHolder.getBitmap() == null)
		{
			return;
		}

		Matrix m = getDisplayMatrix();

		float deltaX = 0, deltaY = 0;

		RectF rect = new RectF(0, 0, bitmapHolder.getBitmap()
									.getWidth(),
								bitmapHolder.getBitmap()
											.getHeight());

		// Maps the bitmap's own bounds through the full display matrix, giving where it is drawn
		// after rotation, fit, zoom and pan.
		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		if (vertical)
		{
			int screenHeight = getHeight();
			// A smaller image is centered; a larger one is only pulled back so no edge gap shows.
			// Example: height 800 in a 1000 view with top 50 gives deltaY = 100 - 50 = 50.
			if (height < screenHeight)
			{
				deltaY = (screenHeight - height) / 2 - rect.top;
			}
			else if (rect.top > 0)
			{
				deltaY = -rect.top;
			}
			else if (rect.bottom < screenHeight)
			{
				deltaY = getHeight() - rect.bottom;
			}
		}

		if (horizontal)
		{
			int screenWidth = getWidth();
			if (width < screenWidth)
			{
				deltaX = (screenWidth - width) / 2 - rect.left;
			}
			else if (rect.left > 0)
			{
				deltaX = -rect.left;
			}
			else if (rect.right < screenWidth)
			{
				deltaX = screenWidth - rect.right;
			}
		}

		panBy(deltaX, deltaY);

		setImageMatrix(getDisplayMatrix());
	}

	private void initMatrixScaleType()
	{
		setScaleType(ScaleType.MATRIX);
	}

	protected float getMatrixValue(Matrix matrix, int valueIndex)
	{
		matrix.getValues(matrixValues);
		return matrixValues[valueIndex];
	}

	protected float getMatrixScale(Matrix matrix)
	{
		// Reading only the X scale works for suppMatrix because it only ever receives uniform
		// scales and translations.
		return getMatrixValue(matrix, Matrix.MSCALE_X);
	}

	protected float getScale()
	{
		return getMatrixScale(suppMatrix);
	}

	private void computeFitMatrix(RotatedBitmap bitmap, Matrix matrix)
	{
		float viewWidth = getWidth();
		float viewHeight = getHeight();

		float bitmapWidth = bitmap.getDisplayWidth();
		float bitmapHeight = bitmap.getDisplayHeight();

		matrix.reset();
		// Fit the image into the view, enlarging it at most twice.
		float scale = Math.min(Math.min(viewWidth / bitmapWidth, 2.0f), Math.min(viewHeight / bitmapHeight, 2.0f));
		// Image centered inside screen
		matrix.postConcat(bitmap.getRotationMatrix());
		// The rotation is applied first so scale and offset act on the display size. Example: a
		// 540x480 bitmap in a 1080x1920 view gives min(2, 2) and min(4, 2), so scale 2, and offset
		// (0, 480) centers the 1080x960 result.
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - bitmapWidth * scale) / 2f, (viewHeight - bitmapHeight * scale) / 2f);
	}

	protected Matrix getDisplayMatrix()
	{
		// Base first, then supplementary, so zoom and pan act in view coordinates on top of the
		// fitted image.
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	protected float getDefaultScale()
	{
		// Example: a 2000x1000 image in a 1000x1000 view gives max(2, 1) * 4 = 8.
		return bitmapHolder.getBitmap() == null
				? 1.0f
				: Math.max(bitmapHolder.getDisplayWidth() / (float) viewWidth, bitmapHolder.getDisplayHeight() / (float) viewHeight) * 4.0f;
	}

	protected void zoomToPoint(float scale, final float centerX, final float centerY)
	{
		if (scale > maxScale)
		{
			scale = maxScale;
		}
		float oldScale = getScale();
		// Scaling relative to the current scale makes the target the new absolute scale;
		// centerImage then closes any gap the zoom opened.
		float deltaScale = scale / oldScale;
		suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);

		setImageMatrix(getDisplayMatrix());
		centerImage(true, true);
	}

	protected void animateZoom(final float scale, final float centerX, final float centerY, final float durationMs)
	{
		// Linear ramp: from 1 to 3 over 200 ms gives 0.01 per ms, so 2 at 100 ms. Elapsed time is
		// clamped to durationMs, so the last frame lands exactly on scale and stops reposting.
		final float incrementPerMs = (scale - getScale()) / durationMs;
		final float oldScale = getScale();
		final long startTime = System.currentTimeMillis();

		handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					long now = System.currentTimeMillis();
					float currentMs = Math.min(durationMs, now - startTime);
					float target = oldScale + (incrementPerMs * currentMs);
					zoomToPoint(target, centerX, centerY);

					if (currentMs < durationMs)
					{
						handler.post(this);
					}
				}
			});
	}

	protected void zoomTo(float scale)
	{
		final float cx = getWidth() / 2F;
		final float cy = getHeight() / 2F;
		zoomToPoint(scale, cx, cy);
	}

	protected void panBy(float dx, float dy)
	{
		// Changes only suppMatrix; the image matrix must be set afterwards to show it, as
		// panByAndRefresh does.
		suppMatrix.postTranslate(dx, dy);
	}

	protected void panByAndRefresh(float dx, float dy)
	{
		panBy(dx, dy);
		setImageMatrix(getDisplayMatrix());
	}
}
