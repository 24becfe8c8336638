package com.ixvozo.vault.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base class for a popup dialog backed by a PopupWindow.
 */
public class PopupDialog {

	protected PopupWindow popupWindow;

	protected Context context;

	protected WindowManager windowManager;

	protected View contentView;

	protected Drawable background = null;

	public PopupDialog(Context context) {
		this.context = context;

		popupWindow = new PopupWindow(context);

		// when a touch even happens outside of the window
		// make the window go away
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_OUTSIDE is consumed; every other touch returns false so the content
				// view still receives it.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	protected void onDismiss() {
	}

	protected void prepare() {
	}

	protected void show() {

		// Fails fast so prepare() and the window setup never run without content.
		if (contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		// Subclasses hook in here before the background and size are applied.
		prepare();

		// A non-null background drawable is set even when none was supplied, because the
		// outside-touch dismissal depends on it.
		if (background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(background);
		}

		// Width and height are reset on every show, so values set on the window earlier are
		// overridden.
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// Set again here because prepare() may have replaced contentView.
		popupWindow.setContentView(contentView);

	}

	/**
	 * Set content view.
	 * 
	 * @param root
	 *            Root view
	 */
	public void setContentView(View root) {
		contentView = root;
		popupWindow.setContentView(contentView);
	}

	/**
	 * Set listener on window dismissed.
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}

	/**
	 * Dismiss the popup window.
	 */
	public void dismiss() {
		popupWindow.dismiss();
	}
}
