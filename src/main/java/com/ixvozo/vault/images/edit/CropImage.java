package com.ixvozo.vault.images.edit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crop screen for the private picture file named by the "image-path" extra. The user drags inside
 * the crop rectangle to move it and drags an edge or corner to size it ("aspectX"/"aspectY" above
 * 0 keep that ratio). The first button (RESULT_CANCELED, e.g. Retake) leaves the file alone; the
 * second (RESULT_OK, Save) writes the chosen part back over the file as JPEG, scaled down to
 * "max_edge_size" on its longer edge when "scale" is set. The labels come from the string array
 * in "com.ixvozo.vault.confirmation_buttons" (0: Cancel/Save).
 */
public class CropImage extends AVGWalletActivity {
	private String imagePath;
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		imagePath = intent.getStringExtra("image-path");
		Bitmap bitmap = null;
		InputStream in = null;
		// openFileInput takes a bare file name in the app's private files directory.
		try {
			in = openFileInput(imagePath);
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Log.e("CropImage", "cannot read " + imagePath, e);
		} finally {
			BitmapUtils.closeQuietly(in);
		}
		// decodeStream returns null for data it cannot decode, so a corrupt file ends up here too.
		if (bitmap == null) {
			Toast.makeText(this, R.string.image_preview_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The ratio applies only when both extras are above 0; otherwise sizing is free.
		cropView = new CropView(this, intent.getIntExtra("aspectX", 0), intent.getIntExtra("aspectY", 0));
		cropView.setBitmap(bitmap, true);

		int labels = intent.getIntExtra("com.ixvozo.vault.confirmation_buttons", 0);
		// A labels array needs at least two entries: index 0 for cancel and index 1 for save.
		String[] texts = labels != 0 ? getResources().getStringArray(labels)
				: new String[] { getString(R.string.common_cancel_txt), getString(R.string.nav_save) };
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(cropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		for (int i = 0; i < 2; i++) {
			final boolean save = i == 1;
			Button button = new Button(this);
			// button1 is save and button2 is cancel, matching the positive and negative ids of
			// AlertDialog.
			button.setId(save ? android.R.id.button1 : android.R.id.button2);
			button.setText(texts[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (save) {
						save();
					} else {
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			});
			buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(buttons);
		setContentView(root);
	}

	final void save() {
		Bitmap source = cropView.bitmapHolder.getBitmap();
		Rect r = new Rect();
		// Rounded to whole picture pixels. moveBy keeps the rectangle inside the picture.
		cropView.crop.round(r);
		float scale = 1;
		int maxEdge = getIntent().getIntExtra("max_edge_size", 0);
		if (getIntent().getBooleanExtra("scale", true) && maxEdge > 0) {
			// This only ever shrinks, since scale is at most 1, and "scale" defaults to true.
			// Example: a 2000x1500 crop with max_edge_size 1000 gives scale 0.5 and a 1000x750
			// JPEG.
			scale = Math.min(1f, maxEdge / (float) Math.max(r.width(), r.height()));
		}
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		Bitmap out = Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height(), m, true);
		OutputStream os = null;
		try {
			// Writes over the source file; MODE_PRIVATE truncates it first.
			os = openFileOutput(imagePath, MODE_PRIVATE);
			out.compress(Bitmap.CompressFormat.JPEG, 90, os);
			// Closed here so that a close failure is caught before RESULT_OK is set. Closing again
			// in finally has no effect.
			os.close();
			setResult(RESULT_OK);
			finish();
		} catch (IOException e) {
			// On failure the screen stays open, so Save or Cancel can still be pressed.
			Log.e("CropImage", "cannot write " + imagePath, e);
			Toast.makeText(this, R.string.image_preview_failed, Toast.LENGTH_SHORT).show();
		} finally {
			BitmapUtils.closeQuietly(os);
		}
	}

	/**
	 * The picture fitted into the view with the crop rectangle (kept in picture pixels) drawn over
	 * it and the outside dimmed.
	 */
	static class CropView extends ZoomImageView {
		/**
		 * Held in picture pixels, not view pixels; shownCrop maps it to the screen for drawing and
		 * hit tests.
		 */
		final RectF crop = new RectF();
		private final int aspectX, aspectY;
		private final float grab;
		private final Paint paint = new Paint();
		/** Edges being dragged: 1 left, 2 top, 4 right, 8 bottom; 15 moves the rectangle. */
		private int edges;
		private float lastX, lastY;

		CropView(Context context, int aspectX, int aspectY) {
			super(context);
			this.aspectX = aspectX;
			this.aspectY = aspectY;
			// A 24dp touch margin around each edge. Divided by the display scale, it is also the
			// smallest crop side while dragging.
			grab = 24 * context.getResources().getDisplayMetrics().density;
			paint.setStrokeWidth(grab / 8);
		}

		@Override
		public void setBitmap(Bitmap bitmap, boolean resetSupp) {
			super.setBitmap(bitmap, resetSupp);
			float w = bitmap.getWidth(), h = bitmap.getHeight(), cw = w, ch = h;
			if (aspectX > 0 && aspectY > 0) {
				// Takes the largest centred rectangle with the ratio. Example: a 4000x3000 picture
				// at 1:1 gives cw 3000 and crop (500, 0)-(3500, 3000).
				if (w * aspectY > h * aspectX) cw = h * aspectX / aspectY; else ch = w * aspectY / aspectX;
			}
			crop.set((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
		}

		private RectF shownCrop() {
			RectF r = new RectF(crop);
			getDisplayMatrix().mapRect(r);
			return r;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (bitmapHolder.getBitmap() == null) return;
			RectF r = shownCrop();
			paint.setStyle(Paint.Style.FILL);
			// Alpha 0x99 is about 60% black, drawn over the four bands outside the crop.
			paint.setColor(0x99000000);
			canvas.drawRect(0, 0, getWidth(), r.top, paint);
			canvas.drawRect(0, r.bottom, getWidth(), getHeight(), paint);
			canvas.drawRect(0, r.top, r.left, r.bottom, paint);
			canvas.drawRect(r.right, r.top, getWidth(), r.bottom, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			canvas.drawRect(r, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (bitmapHolder.getBitmap() == null) return false;
			float x = event.getX(), y = event.getY();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				RectF r = shownCrop();
				edges = 0;
				// Left is tested before right and top before bottom, so on a crop narrower than
				// the margin the left or top edge wins. Near a corner two bits are set, e.g.
				// top-left gives 3.
				if (y > r.top - grab && y < r.bottom + grab) {
					if (Math.abs(x - r.left) < grab) edges |= 1; else if (Math.abs(x - r.right) < grab) edges |= 4;
				}
				if (x > r.left - grab && x < r.right + grab) {
					if (Math.abs(y - r.top) < grab) edges |= 2; else if (Math.abs(y - r.bottom) < grab) edges |= 8;
				}
				// A touch inside but away from the edges moves the whole rectangle. A touch
				// outside leaves edges at 0, so moves are ignored.
				if (edges == 0 && r.contains(x, y)) edges = 15;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE && edges != 0) {
				// Screen deltas are divided by the display scale to give picture pixels. Example:
				// at scale 2, a 10px drag moves the edge 5 picture pixels.
				float s = getMatrixScale(getDisplayMatrix());
				moveBy((x - lastX) / s, (y - lastY) / s, grab / s);
				invalidate();
			}
			// Updated on every event, DOWN included, so the first MOVE delta starts from the touch
			// point.
			lastX = x;
			lastY = y;
			// super.onTouchEvent is never called, so while a bitmap is set ZoomImageView's own
			// touch handling does not run.
			return true;
		}

		private static float clamp(float v, float min, float max) {
			return Math.max(min, Math.min(max, v));
		}

		/** Moves the dragged edges by dx/dy picture pixels, inside the picture, at least min apart. */
		private void moveBy(float dx, float dy, float min) {
			float w = bitmapHolder.getBitmap().getWidth(), h = bitmapHolder.getBitmap().getHeight();
			if (edges == 15) {
				// The offset is clamped so the rectangle stays wholly inside the picture with its
				// size unchanged.
				crop.offset(clamp(dx, -crop.left, w - crop.right), clamp(dy, -crop.top, h - crop.bottom));
				return;
			}
			// The minimum is capped at the picture's shorter side so the clamp ranges below stay
			// non-empty on small pictures.
			min = Math.min(min, Math.min(w, h));
			if ((edges & 1) != 0) crop.left = clamp(crop.left + dx, 0, crop.right - min);
			if ((edges & 4) != 0) crop.right = clamp(crop.right + dx, crop.left + min, w);
			if ((edges & 2) != 0) crop.top = clamp(crop.top + dy, 0, crop.bottom - min);
			if ((edges & 8) != 0) crop.bottom = clamp(crop.bottom + dy, crop.top + min, h);
			if (aspectX > 0 && aspectY > 0) {
				// the dragged side decides the size; the edges opposite the dragged ones stay put
				float cw = crop.width(), ch = crop.height();
				// Mask 5 means the left or right edge is dragged; the width then sets the height.
				// Otherwise the height sets the width.
				if ((edges & 5) != 0) ch = cw * aspectY / aspectX; else cw = ch * aspectX / aspectY;
				// fit shrinks both sides equally so the rectangle stays inside the picture from
				// its fixed edges. Example: at 3:2, dragging the bottom to ch 800 wants cw 1200;
				// with left 0 in a 1000-wide picture fit is 5/6, giving 1000x666.7.
				float fit = Math.min(1, Math.min(((edges & 1) != 0 ? crop.right : w - crop.left) / cw,
						((edges & 2) != 0 ? crop.bottom : h - crop.top) / ch));
				cw *= fit;
				ch *= fit;
				if ((edges & 1) != 0) crop.left = crop.right - cw; else crop.right = crop.left + cw;
				if ((edges & 2) != 0) crop.top = crop.bottom - ch; else crop.bottom = crop.top + ch;
			}
		}
	}
}
