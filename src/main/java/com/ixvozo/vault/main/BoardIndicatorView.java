/*
 * Draws a horizontal row of dots, one per screen of the linked BoardView, centred in the padded
 * content area. The dot nearest the board's fuzzy selected screen uses the active bitmap and the
 * others use the inactive one. Both bitmaps are decoded by the constructors, and the board is
 * attached afterwards through setLinkedBoardView. dispatchDraw reads the screen count and fuzzy
 * selection again on every pass. In the layout editor it draws a labelled placeholder instead.
 */
package com.ixvozo.vault.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ixvozo.vault.R;

/**
 * Display the number of screen available in the associated board view.
 */
public class BoardIndicatorView extends View {

	public BoardIndicatorView(Context context) {
		super(context);
		loadDotBitmaps();
	}
	public BoardIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadDotBitmaps();
	}
	
	/**
	 * Each instance decodes both dot bitmaps once, and dispatchDraw draws them without any null
	 * check.
	 */
	private void loadDotBitmaps() {
		inactiveDot = BitmapFactory.decodeResource(getResources(), R.drawable.dot_inactive);
		activeDot = BitmapFactory.decodeResource(getResources(), R.drawable.dot_active);
	}
	
	public BoardView getLinkedBoardView() {
		return linkedBoardView;
	}
	public void setLinkedBoardView(BoardView linkedBoardView) {
		this.linkedBoardView = linkedBoardView;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// In the layout editor no board is linked, so the view paints its name in white over a
		// black copy offset by one pixel, which acts as a shadow.
		if (isInEditMode()) {
			Drawable background = getBackground();
			if (background != null) {
				background.setBounds(0, 0, getWidth(), getHeight());
				background.draw(canvas);
			}
			
			paint.setTextSize(20);
			paint.setColor(Color.BLACK);
			canvas.drawText("BoardIndicatorView", 11, 21, paint);
			paint.setColor(Color.WHITE);
			canvas.drawText("BoardIndicatorView", 10, 20, paint);
		}
		else {
			final float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			final float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
			
			// The dot pitch is half the content height, whatever the width is; 40 px of content
			// height puts dot centres 20 px apart.
			final float wantedSpacing = contentHeight / 2;
			
			Drawable background = getBackground();
			if (background != null) {
				background.setBounds(0, 0, getWidth(), getHeight());
				background.draw(canvas);
			}
			
			// With no linked board, only the background is drawn.
			if (linkedBoardView != null) {
				for (int i = 0; i != linkedBoardView.getNumberOfScreens(); ++i) {
					float contentX = 0.5f * contentWidth;
					// Dots are offset from the centre by (i - (n - 1) / 2) pitches, so with 4 screens
					// the dots sit at -1.5, -0.5, +0.5, +1.5 pitches and the row is symmetric.
					contentX += (i - (linkedBoardView.getNumberOfScreens() - 1) / 2f) * wantedSpacing;
					float xpos = getPaddingLeft() + contentX;
					float ypos = getPaddingTop() + 0.5f * contentHeight;
					
					// Strength falls linearly with distance from the fuzzy screen, and the clamp
					// keeps distant dots at 0. With fuzzy 1.3, dot 1 gets 0.7 and is active while
					// dot 2 gets 0.3; at fuzzy 1.5 both neighbours reach 0.5 and both are active.
					float strength = clamp(0.f, 1.f - Math.abs(linkedBoardView.getFuzzySelectedScreen() - i), 1.f);
					boolean selected = (strength >= 0.5);
					Bitmap b = selected ? activeDot : inactiveDot;
					// Subtracting half the bitmap's size centres it on (xpos, ypos).
					canvas.drawBitmap(b, xpos - b.getWidth()/2, ypos - b.getHeight()/2, paint);
					
					// Schedules another draw pass, so the highlighted dot follows the fuzzy
					// selection as it changes.
					invalidate();
				}
			}
		}
	}
	
	/**
	 * Limits value to the range start to end; for example clamp(0, -0.4, 1) gives 0.
	 */
	private static float clamp(float start, float value, float end) {
		return Math.max(start, Math.min(value, end));
	}
	
	/**
	 * The Paint is static, so every instance shares it, and the text size and colour set in edit
	 * mode stay set on it.
	 */
	private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	Bitmap activeDot, inactiveDot;
	private BoardView linkedBoardView;

}
