/*
 * Frame shared by the wallet screens: it inflates a layout with a top action bar, an overflow
 * ("more") panel and a content frame, wires the fixed buttons to small listener classes, and swaps
 * in each screen's content view. It also drives cloud sync through one static SyncTask shared by
 * every instance, shows sync progress and error indicators, and checks for recorded break-in
 * attempts and shows them in dialogs. The listener and runnable classes each hold this view and
 * call back into its methods, most of them package-visible or public.
 */
package com.ixvozo.vault;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvozo.vault.lock.BreachAttempt;
import com.ixvozo.vault.lock.BreachAttemptAdapter;

import java.io.File;
import java.util.Date;
import java.util.List;

public class AVGWalletView extends FrameLayout {
	private final View syncProgressView;
	private final ImageView syncErrorView;
	/**
	 * Static, so a sync started from one view is seen by every view; SyncTask sets it back to null
	 * when it ends or is cancelled.
	 */
	static AsyncTask<Void, Void, Boolean> syncTask;
	private final LinearLayout actionBarMenu;
	protected final LinearLayout moreLayout;
	protected final LinearLayout actionBarTop;
	
	protected final ImageView lockButton;
	protected final View moreButton;
	protected View cloudSyncButton;
	protected View settingsButton;
	protected View helpButton;
	
	protected void logEvent(int resid) {
		getApplication().getAnalyticsTracker().trackView(resid);
	}
	
	protected void logEventWithValue(int resid, String label, long value) {
		// -1 means no value and is sent as null.
		getApplication().getAnalyticsTracker().trackEvent(resid, label, value == -1 ? null : value);
	}

	public AVGWalletView(AVGWalletActivity activity) {
		super(activity);
		
		activity.getLayoutInflater().inflate(R.layout.avg_wallet_view_layout, this);
		syncProgressView = findViewById(R.id.sync_progress);
		// Because syncTask is static, a view created while a sync is running starts with the
		// progress indicator already visible.
		syncProgressView.setVisibility(isSyncRunning() ? View.VISIBLE : View.INVISIBLE);
		syncErrorView = (ImageView) findViewById(R.id.sync_error);
		syncErrorView.setColorFilter(Color.RED);
		syncErrorView.setVisibility(View.INVISIBLE);
		actionBarMenu = (LinearLayout) findViewById(R.id.action_bar_menu);
		moreLayout = (LinearLayout) findViewById(R.id.more_lay);
		// The more panel starts hidden; MoreButtonListener and the Menu key open it.
		moreLayout.setVisibility(View.INVISIBLE);
		actionBarTop = (LinearLayout) findViewById(R.id.action_bar_top);
		
		// Emptying the menu first makes the lock button its first item.
		clearActionBarMenu();
		
		lockButton = new ImageView(activity);
		// addActionBarItem wraps the button in its own container with a separator, so
		// removeActionBarItem must be given this button, not the container.
		addActionBarItem(lockButton);
		lockButton.setImageResource(R.drawable.navigation_locker);
		lockButton.setBackgroundResource(R.drawable.button_bg);
		
		lockButton.setOnClickListener(new LockButtonListener(this));
		
		moreButton = findViewById(R.id.more_btn);
		moreButton.setOnClickListener(new MoreButtonListener(this));
		cloudSyncButton = findViewById(R.id.cloud_sync_btn);
		cloudSyncButton.setOnClickListener(new CloudSyncButtonListener(this));
		settingsButton = findViewById(R.id.settings_btn);
		settingsButton.setOnClickListener(new SettingsButtonListener(this));
		helpButton = findViewById(R.id.help_btn);
		helpButton.setOnClickListener(new HelpButtonListener(this));
	}
	
	public AVGWalletApplication getApplication() {
		// Holds only while this view's context is the AVGWalletActivity the constructor was given.
		return (AVGWalletApplication) getActivity().getApplication();
	}

	public AVGWalletActivity getActivity() {
		return (AVGWalletActivity) getContext();
	}

	/**
	 * Empty hook; subclasses override it to react to rotation.
	 */
	public void onOrientationChanged(int orientation) {
	}

	public int getOrientation() {
		return getContext().getResources().getConfiguration().orientation;
	}
	
	public boolean isMoreVisible() {
		return moreLayout.getVisibility() == View.VISIBLE;
	}
	
	public void setMoreVisible(boolean val) {
		// Setting visibility only on a real change avoids redundant layout passes.
		if(val != isMoreVisible()) {
			moreLayout.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * A press outside the open more panel closes it. The press point is converted from this view's
	 * coordinates to moreLayout's by subtracting the left and top of moreLayout and each ancestor
	 * up to this view; for example, with the panel at left 200 in a parent at left 0, a press at x
	 * 150 becomes -50 and closes the panel. The loop requires moreLayout to be inside this view's
	 * tree.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN && isMoreVisible()) {
			float x = event.getX();
			float y = event.getY();
			
			View moreSibling = moreLayout;
			while(moreSibling != this) {
				x -= moreSibling.getLeft();
				y -= moreSibling.getTop();
				moreSibling = (View) moreSibling.getParent();
			}
			
			if(x < 0 || x > moreLayout.getWidth() || y < 0 || y > moreLayout.getHeight()) {
				setMoreVisible(false);
			}
		}
		// The event is always passed on, so the press that closes the panel also reaches the view
		// under it.
		return super.dispatchTouchEvent(event);
	}
	
	public void setContent(View contentView) {
		FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_view);
		// Only one content view is hosted at a time; the previous one is removed.
		contentFrame.removeAllViews();
		contentFrame.addView(contentView);
	}

	public void clearActionBarMenu() {
		actionBarMenu.removeAllViews();
	}
	
	public void removeActionBarItem(View view) {
		// Removes the wrapper container, so the view must have been added with addActionBarItem or
		// prependActionBarItem.
		actionBarMenu.removeView((LinearLayout) view.getParent());
	}
	
	public void addActionBarItem(View view) {
		// Sizes are 48 by 36 dp converted to pixels and truncated; at density 2.0 that is 96 by 72
		// pixels.
		int width = (int) (48 * getResources().getDisplayMetrics().density);
		int height = (int) (36 * getResources().getDisplayMetrics().density);
		LinearLayout container = new LinearLayout(getContext());
		LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(width, height);
		menuParams.gravity = Gravity.CENTER_VERTICAL;
		container.addView(view, menuParams);
		
		LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
    	vParams.gravity = Gravity.CENTER_VERTICAL;
    	// Each item is followed by its own separator inside the same container, so adding or
    	// removing an item handles both together.
    	container.addView(getActivity().getLayoutInflater().inflate(R.layout.action_bar_separator, null), vParams);
    	
		actionBarMenu.addView(container, vParams);
	}
	
	public void prependActionBarItem(View view) {
		int width = (int) (48 * getResources().getDisplayMetrics().density);
		int height = (int) (36 * getResources().getDisplayMetrics().density);
		LinearLayout container = new LinearLayout(getContext());
		LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(width, height);
		menuParams.gravity = Gravity.CENTER_VERTICAL;
		container.addView(view, menuParams);
		
		LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
    	vParams.gravity = Gravity.CENTER_VERTICAL;
    	container.addView(getActivity().getLayoutInflater().inflate(R.layout.action_bar_separator, null), vParams);
    	
		// Index 0 places the item before all existing ones; otherwise this matches
		// addActionBarItem.
		actionBarMenu.addView(container, 0, vParams);
	}
	
	public void clearMoreMenu() {
		moreLayout.removeAllViews();
		// With the panel empty the more button is removed from layout entirely.
		moreButton.setVisibility(View.GONE);
	}

	public void removeMoreItem(View view) {
		moreLayout.removeView(view);
		// The more button stays visible only while the panel still has items.
		moreButton.setVisibility(moreLayout.getChildCount() == 0 ? View.GONE : View.VISIBLE);
	}
	
	public void hideActionBarTop() {
		actionBarTop.setVisibility(View.GONE);
	}

	public void scheduleBreachCheck() {
		// Runs only when new attempts are flagged or the AES key is missing. The cutoff is now
		// minus the break-in delay in seconds: with a 60-second delay, the last break-in must be
		// at or before one minute ago. With no AES key, any recorded date qualifies. The
		// new-attempts flag is cleared before the dialog is posted 300 ms later.
		if(getApplication().getWalletManager().hasNewBreachAttempts() || !getApplication().getWalletManager().isAesKeyPresent()) {
			int breakInDelay = getApplication().getSettingsManager().getBreakInDelay();
			Date lastBreakInDate = getApplication().getWalletManager().getLastBreakInDate();
			Date now = new Date(System.currentTimeMillis() - breakInDelay * 1000);

			if(lastBreakInDate != null && (!lastBreakInDate.after(now) || !getApplication().getWalletManager().isAesKeyPresent())) {
				getApplication().getWalletManager().setNewBreachAttempts(false);
				this.postDelayed(new BreachCheckRunnable(this), 300);
			}
		}
	}
	
	/**
	 * Kept so a second call does not stack another dialog while one is showing.
	 */
	private AlertDialog breachDialog;

	public void showBreachAttempts() {
		if(breachDialog == null || !breachDialog.isShowing()) {
			List<BreachAttempt> breachAttemptList;
			try {
				breachAttemptList = getApplication().getWalletManager().loadBreakInRecords();
			} catch(Exception exception) {
				// A load failure is only logged; no dialog is shown.
				Log.e("AVGWalletView", "error getting breach attempts list", exception);
				return;
			}
			final BreachAttemptAdapter adapter = new BreachAttemptAdapter(getActivity());
			adapter.setAttempts(breachAttemptList);
			
			View dlgContent = getActivity().getLayoutInflater().inflate(R.layout.dialog, null);
			ListView breachList = (ListView) dlgContent.findViewById(R.id.breach_attempts_lst);
			TextView breachMessage = (TextView) dlgContent.findViewById(R.id.breach_attempts_txt);

			breachList.setAdapter(adapter);
			// Tapping a row opens the attempt's picture, if it has one.
			breachList.setOnItemClickListener(new BreachItemClickListener(this, adapter));
			
			AlertDialog.Builder bld = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.breach_attempts).setView(dlgContent);

			// With the key present the dialog is informational and closable; without it the dialog
			// cannot be cancelled and the user must choose key recovery or exit.
			if(getApplication().getWalletManager().isAesKeyPresent()) {
				breachMessage.setText(R.string.change_pin_prompt);
				bld.setNeutralButton(R.string.common_close_txt, null);
				bld.setCancelable(true);
			} else {
				breachMessage.setText(R.string.recover_key_prompt);
				bld.setPositiveButton(R.string.recover_key_btn_txt, new RecoverKeyListener(this));
				bld.setNegativeButton(R.string.common_exit_txt, new ExitDialogListener(this));
				bld.setCancelable(false);
			}

			breachDialog = bld.create();
			breachDialog.show();
			// The screen view is tracked only when a dialog is actually shown.
			logEvent(R.string.GA_ACTION_S_BREAKATTEMPTLOGSCREEN);
		}
	}

	/**
	 * Called by BreachItemClickListener, which has already checked that the picture is not null.
	 */
	void showBreachAttemptImage(BreachAttempt attempt) {
		ImageView iv = new ImageView(getActivity());
		iv.setImageBitmap(attempt.picture);
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.breach_attempts).setView(iv)
				.setNeutralButton(R.string.common_ok_txt, null);
		bld.create().show();
	}
	
	public boolean isSyncRunning() {
		// A task created by startSync but not yet executed is PENDING, so it does not count as
		// running.
		return syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING;
	}
	
	/**
	 * Sync starts only when the app's auto-sync setting, the system-wide sync switch and cloud
	 * sign-in are all on.
	 */
	public void syncIfAllowed() {
		if(getApplication().getSettingsManager().isAutoSync()) {
			if(ContentResolver.getMasterSyncAutomatically() && getApplication().getWalletManager().isCloudSignedIn()) {
				startSync();
			}
		}
	}

	/**
	 * Start sync only if there is no sync running
	 */
	public void startSync() {
		if(!isSyncRunning()) {
			syncTask = new SyncTask(this);
			// The task is executed 500 ms later by SyncStarter. Until then isSyncRunning is false,
			// so a second call in that window replaces the pending task. The main looper runs it
			// even for a view that is never attached.
			new android.os.Handler(getContext().getMainLooper()).postDelayed(new SyncStarter(this), 500);
		}
	}
	
	/**
	 * Deletes every file under dir at any depth, but never deletes a directory, so dir and its
	 * subfolders remain, now empty. A missing dir, or a listing that returns null, does nothing.
	 */
	public static void deleteRecursively(File dir) {
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if(files != null) {
				for (File child : files) {
			        if (child.isDirectory()) {
			        	deleteRecursively(child);
			        } else {
			        	child.delete();
			        }
				}
			}
		}
	}
	
	public boolean isSyncProgressVisible() {
		return syncProgressView.getVisibility() == View.VISIBLE;
	}
	
	public void setSyncProgressVisible(boolean visible) {
		// Visibility is not changed here. It is broadcast as a "SYNC_PROGRESS" intent for
		// receivers to apply.
		Log.d("AVGWalletView", "broadcasting progress " + (visible ? "visible" : "gone"));
		Intent i = new Intent("SYNC_PROGRESS");
		i.putExtra("VISIBLE", visible);
		getActivity().sendBroadcast(i);
	}
	
	/**
	 * The visibility is set right after the animation starts, so the fade-out plays while the view
	 * already reports INVISIBLE; nothing happens if the state is unchanged.
	 */
	public void animateSyncProgress(boolean visible) {
		if(visible != isSyncProgressVisible()) {
			if(visible) {
				Animation anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setDuration(300);
				syncProgressView.startAnimation(anim);
				syncProgressView.setVisibility(View.VISIBLE);
			} else {
				Animation anim = new AlphaAnimation(1, 0);
				anim.setDuration(300);
				syncProgressView.startAnimation(anim);
				syncProgressView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public boolean isSyncErrorVisible() {
		return syncErrorView.getVisibility() == View.VISIBLE;
	}
	
	public void setSyncErrorVisible(boolean visible) {
		if(visible != isSyncErrorVisible()) {
			if(visible) {
				Animation anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				// The overshoot interpolator makes the icon grow past full size and spring back.
				anim.setInterpolator(new OvershootInterpolator(5));
				anim.setDuration(300);
				syncErrorView.startAnimation(anim);
				syncErrorView.setVisibility(View.VISIBLE);
				// hide after delay
				syncErrorView.postDelayed(new ErrorHideRunnable(this), 2000);
			} else {
				Animation anim = new AlphaAnimation(1, 0);
				anim.setDuration(300);
				syncErrorView.startAnimation(anim);
				syncErrorView.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setKeyboardVisible(boolean visible) {
		// Only hiding is handled, 500 ms later; passing true does nothing.
		if(!visible) {
			postDelayed(new KeyboardHider(this), 500);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware Menu key opens the more panel and consumes the key.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			setMoreVisible(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
