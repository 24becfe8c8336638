package com.ixvozo.vault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvozo.vault.avgserver.AVGServerAccountActivity;
import com.ixvozo.vault.avgserver.AVGServerLoginActivity;
import com.ixvozo.vault.avgserver.AVGServerRegisterActivity;
import com.ixvozo.vault.camera.CameraActivity;
import com.ixvozo.vault.cloudservice.SelectCloudActivity;
import com.ixvozo.vault.cloudservice.SyncActivity;
import com.ixvozo.vault.definepin.ChangePINActivity;
import com.ixvozo.vault.definepin.DefinePINActivity;
import com.ixvozo.vault.eula.EULAActivity;
import com.ixvozo.vault.file.chooser.FileChooseActivity;
import com.ixvozo.vault.help.AVGWalletAboutActivity;
import com.ixvozo.vault.help.AVGWalletHelpActivity;
import com.ixvozo.vault.help.AVGWalletLicenseActivity;
import com.ixvozo.vault.help.AVGWalletLicenseListActivity;
import com.ixvozo.vault.images.ImagePreviewActivity;
import com.ixvozo.vault.images.edit.CropImage;
import com.ixvozo.vault.item.ItemActivity;
import com.ixvozo.vault.item.edit.ItemEditActivity;
import com.ixvozo.vault.item2.VaultItem;
import com.ixvozo.vault.keyrecovery.KeyRecoverActivity;
import com.ixvozo.vault.keyrecovery.KeyRecoverView;
import com.ixvozo.vault.lock.LockActivity;
import com.ixvozo.vault.lock.LockView;
import com.ixvozo.vault.main.MainActivity;
import com.ixvozo.vault.media.MediaFileUtils;
import com.ixvozo.vault.settings.SettingsActivity;
import com.ixvozo.vault.settings.SettingsTimersActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Root activity class for all AVG Vault activities.
 * 
 * This class provides access to many common functions that each
 * activity needs, like opening other activities, picking and cropping
 * images, broadcasting cloud sync events and app lock control.
 * 
 * So, if you want to lock the app from some activity, you simply call lockApp()
 */
public class AVGWalletActivity extends Activity {

	/**
	 * Timer that fires auto lock.
	 */
	AutoLockRunnable autoLockRunnable;
	/**
	 * Last time at which a user interacted with this app.
	 */
	long lastUserInteraction;
	/**
	 * Handler used for the auto lock timer and delayed garbage collection.
	 */
	private ActivityHandler handler;
	/**
	 * Local broadcast receiver used for detecting incoming calls.
	 */
	private BroadcastReceiver callStateReceiver;
	/**
	 * The main providing callback for gallery chooser actions
	 * (not crop or preview). This is the call back passed to pickImageFromGallery.
	 */
	private ImageCallback galleryCallback;
	/**
	 * The main providing callback for camera button actions
	 * (not crop or preview). This is the call back passed to takePhoto.
	 */
	private ImageCallback cameraCallback;
	/**
	 * The main providing callback for crop actions
	 * (not preview). This is the call back passed to cropImage.
	 */
	private ImageCallback cropCallback;
	/**
	 * The main providing callback for file chooser actions
	 * (not preview). This is the call back passed to chooseFile.
	 */
	private FileCallback fileCallback;
	private BroadcastReceiver screenOffReceiver;
	/**
	 * Static list of activities, used e.g. to finish all activities when locking the app.
	 * An activity removes its own reference when destroyed; cleared references are removed in
	 * finishAllActivities.
	 */
	private static List<WeakReference<AVGWalletActivity>> activities = new ArrayList<WeakReference<AVGWalletActivity>>();
	private BroadcastReceiver syncReceiver;
	HashMap<String, IntentHandler> intentHandlers;
	/**
	 * Used to receive call states over telephonyManager
	 */
	private CallStateListener callStateListener;
	private View contentView;
	/**
	 * Time at which an app activity was last paused, or last got an activity result.
	 * This time is shared between activities (static).
	 */
	static long lastPauseTime;
	private Uri imageUri;
	
	@Override
	protected void onUserLeaveHint() {
		Log.d("VAULT_MAIN", "onUserLeaveHint: " + this.getClass().getName());
		((AVGWalletApplication) this.getApplication()).getWalletManager().setLastActivity(this.getClass().getName());
		super.onUserLeaveHint();
	}
	
	/**
	 * Report an event to the google analytics tracker.
	 * @param resid Id of string used for category, action and other names of event.
	 */
	protected void logEvent(int resid) {
		((AVGWalletApplication) getApplication()).getAnalyticsTracker().trackView(resid);
	}
	
	/**
	 * Report an event to the google analytics tracker.
	 * @param resid Id of string used for category, action and other names of event.
	 * @param label Custom label for the event.
	 * @param value Custom value for the event. Pass -1 if no value is required.
	 */
	public void trackEvent(int resid, String label, long value) {
		((AVGWalletApplication) getApplication()).getAnalyticsTracker().trackEvent(resid, label, value == -1 ? null : Long.valueOf(value));
	}
	
	/**
	 * Returns the main content view of this activity, which is installed with setContentView.
	 * @return content view
	 */
	public View getContentView() {
		return contentView;
	}

	/**
	 * Recursively add to all children of a view as {@link TextWatcher} to any child edit texts.
	 * @param view root view of a hierarchy
	 */
	public void addInactivityWatchersToEditTexts(View view) {
		// Only views present when the content is set get a watcher. Views added later do not reset
		// the timer by typing.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i=0; i!=group.getChildCount(); ++i) {
				addInactivityWatchersToEditTexts(group.getChildAt(i));
			}
		} else if (view instanceof EditText) {
			((EditText)view).addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					resetAutoLockTimer();
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
	}
	
	@Override
	public void setContentView(View view) {
		contentView = view;
		super.setContentView(contentView);
		
		addInactivityWatchersToEditTexts(contentView);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		contentView = view;
		super.setContentView(contentView, params);
		
		addInactivityWatchersToEditTexts(contentView);
	}
	@Override
	public void setContentView(int layoutResID) {
		// Inflated with no parent, so the root's layout_ attributes are ignored.
		contentView = getLayoutInflater().inflate(layoutResID, null);
		super.setContentView(contentView);
		
		addInactivityWatchersToEditTexts(contentView);
	}
	
	/**
	 * @return Screen orientation reported as requested by this activity
	 */
	@Override
	public int getRequestedOrientation() {
		// Phones report sensor portrait here, although onCreate requests fixed portrait through
		// getDefaultOrientation.
		return isTablet() ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR :
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("VAULT_MAIN", "onCreate: " + this.getClass().getName());
		//keep the content out of screenshots when available
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
	        // FLAG_SECURE is applied from API 11 on.
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
	                WindowManager.LayoutParams.FLAG_SECURE);
	    }
		if (handler == null) {
			handler = new ActivityHandler(this);
		}
				
		// Registered so finishAllActivities can reach it. onDestroy removes the entry.
		AVGWalletActivity.activities.add(new WeakReference<AVGWalletActivity>(this));
		this.setRequestedOrientation(getDefaultOrientation());

		//removes activity titlebar
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		//this way, eventual moire patterns on higher resolutions disappear,
		//and gpu overdraw is not done with backgrounds
		getWindow().setBackgroundDrawable(null);

	    screenOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// when the screen is about to turn off
				((AVGWalletApplication)getApplication()).
				 	getWalletManager().closeKeyStore();
			}
		};
		// Every open activity registers its own receiver, so screen-off closes the key store once
		// per live activity. onDestroy unregisters it.
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		
		syncReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				IntentHandler handler = intentHandlers.get(intent.getAction());
				if (handler != null) {
					handler.handleIntent(context, intent);
				}
			}
		};
		// Must exist before the first registerIntentHandler call below, and syncReceiver must
		// already be assigned for the registrations.
		intentHandlers = new HashMap<String, IntentHandler>();
		
		registerIntentHandler("CLOUD_SYNC_STARTED", new IntentHandler() {
			
			@Override
			public void handleIntent(Context context, Intent intent) {
				if (getContentView() != null && getContentView() instanceof AVGWalletView) {
					((AVGWalletView)getContentView()).setSyncProgressVisible(true);
				}
			}
		});

		registerIntentHandler("CLOUD_SYNC_CANCELLED", new IntentHandler() {
			
			@Override
			public void handleIntent(Context context, Intent intent) {
				if (getContentView() != null && getContentView() instanceof AVGWalletView) { 
					((AVGWalletView)getContentView()).setSyncProgressVisible(false);
					((AVGWalletView)getContentView()).setSyncErrorVisible(true);
	
					new AlertDialog.Builder(AVGWalletActivity.this)
						.setTitle(R.string.oops)
						.setMessage(R.string.cloud_sync_fail_repeate)
						.setPositiveButton(R.string.common_later_txt, null)
						.setNegativeButton(R.string.common_yes_txt, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((AVGWalletView)getContentView()).startSync();
							}
						}).create().show();
				}
			}
		});

		registerIntentHandler("CLOUD_SYNC_FINISHED", new IntentHandler() {
			
			@Override
			public void handleIntent(Context context, Intent intent) {
				if (getContentView() != null && getContentView() instanceof AVGWalletView) { 
					((AVGWalletView)getContentView()).setSyncProgressVisible(false);
					Toast.makeText(AVGWalletActivity.this, R.string.cloud_sync_success, Toast.LENGTH_SHORT).show();
				}
			}
		});

		registerIntentHandler("SYNC_PROGRESS", new IntentHandler() {
			
			@Override
			public void handleIntent(Context context, Intent intent) {
				if (getContentView() instanceof AVGWalletView) {
					((AVGWalletView)getContentView()).animateSyncProgress(intent.getBooleanExtra("VISIBLE", false));
				}
			}
		});

		registerIntentHandler("MY_ACCOUNT_SIGNED_OUT", new IntentHandler() {
			
			@Override
			public void handleIntent(Context context, Intent intent) {
				onAccountSignedOut();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		boolean choosePhoto = ((AVGWalletApplication) getApplication()).getWalletManager().isChoosePhoto();
		Log.d("VAULT_MAIN", "onStart: " + this.getClass().getName()  +", Flag: "+choosePhoto);
		// Returning to MainActivity while the photo flag is still set means the photo flow was
		// left. The last activity is set to a name that matches neither MainActivity nor
		// LockActivity, so the first PIN check in onResume can apply. The flag is then cleared so
		// this happens only once.
		if (choosePhoto && getClass().getName().equals(MainActivity.class.getName())) {
			((AVGWalletApplication) this.getApplication()).getWalletManager().setLastActivity("something_to_lock_app");
			((AVGWalletApplication) getApplication()).getWalletManager().setChoosePhoto(false);
		}
	}

	public void setChoosePhotoFlag(boolean flag) {
		((AVGWalletApplication) getApplication()).getWalletManager().setChoosePhoto(flag);
	}

	/**
	 * @return Requested screen orientation to use during creation of this activity
	 */
	public int getDefaultOrientation() {
		return isTablet() ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/**
	 * @return True if the app is running on a tablet device (smallest screen edge over 600 dp)
	 * false otherwise.
	 */
	public boolean isTablet() {
		DisplayMetrics screen = getResources().getDisplayMetrics();
		// Smallest edge in dp. For example, 1080 x 1920 px at density 3.0 gives 360 dp (phone),
		// and 1600 x 2560 px at density 2.0 gives 800 dp (tablet). Exactly 600 counts as a phone.
		float smallest = Math.min(screen.widthPixels, screen.heightPixels) / screen.density;
		return (smallest > 600);
	}
	
	@Override
	protected void onStop() {
		Log.d("VAULT_MAIN", "onStop: " + this.getClass().getName());
		// While a picker, camera, crop or preview screen is in front, leaving this activity must
		// not count as going to the background. So the last activity is cleared instead of
		// recorded.
		if (((AVGWalletApplication) getApplication()).getWalletManager().isChoosePhoto()) {
			//Choose photo reset flag
			((AVGWalletApplication) getApplication()).getWalletManager().setLastActivity(null);
		} else {
			// Only the top task is checked. An empty task list counts as foreground, and the last
			// activity is cleared.
			if (isAppInBackground()) {
				//If the app is in background then request PIN
				((AVGWalletApplication) this.getApplication()).getWalletManager().setLastActivity(this.getClass().getName());
			} else {
				//Not in background, reset flag
				((AVGWalletApplication) this.getApplication()).getWalletManager().setLastActivity(null);
			}
		}
		super.onStop();
	}
	
    private boolean isAppInBackground() {
        /** Checking Is Application comming in background**/
        ActivityManager am = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (!taskInfo.isEmpty()) {
            ComponentName topActivity = taskInfo.get(0).topActivity;
            Log.d("isAppBg", "Next activity: "+
                    topActivity.getClassName()+" / "+getApplicationContext().getPackageName());
            //if the package name of new activity is not same as our application then
            //obviously we are in background
            if (!topActivity.getPackageName().equals(getApplicationContext().getPackageName())) {
                Log.d("isAppBg", "TRUE Next activity: "+
                        topActivity.getClassName()+" / "+getApplicationContext().getPackageName());
                return true;
            }
        }
        return false;
    }
    
	@Override
	protected void onDestroy() {
		Log.d("VAULT_MAIN", "onDestroy: " + this.getClass().getName());
		cancelAutoLock();
		// Removes only this activity's reference. Cleared references are dropped in
		// finishAllActivities.
		for (Iterator<WeakReference<AVGWalletActivity>> it = activities.iterator(); it.hasNext();) {
			if (it.next().get() == this) {
				it.remove();
			}
		}
		if (screenOffReceiver != null) {
			try {
				unregisterReceiver(screenOffReceiver);
			} catch (Exception e) {}
			screenOffReceiver = null;
		}
		try {
			unregisterReceiver(syncReceiver);
		} catch (Exception e) {}
		super.onDestroy();
	}
	
	public void registerIntentHandler(String action, IntentHandler handler) {
		intentHandlers.put(action, handler);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		// The one syncReceiver gets an extra registration for each action. onDestroy removes them
		// all with a single unregister. The receiver then looks up the handler by action.
		registerReceiver(syncReceiver, filter);
	}

	/**
	 * Indicates to the whole application that we logged out of the AVG server account.
	 */
	public void broadcastAccountSignedOut() {
		// setPackage limits delivery to this app's own receivers.
		sendBroadcast(new Intent("MY_ACCOUNT_SIGNED_OUT").setPackage(getPackageName()));
	}
	
	/**
	 * Called when the account signed out broadcast is received, can be overriden to provide custom handling.
	 */
	protected void onAccountSignedOut() {
	}

	public void broadcastSyncStarted() {
		sendBroadcast(new Intent("CLOUD_SYNC_STARTED").setPackage(getPackageName()));
	}
	
	public void broadcastConnectingProgress(int progress, int total) {
		sendBroadcast(new Intent("CLOUD_SYNC_CONNECTING_PROGRESS")
			.setPackage(getPackageName())
			.putExtra("CLOUD_SYNC_DECRYPTING_PROGRESS", progress)
			.putExtra("CLOUD_SYNC_CONNECTING_PROGRESS_MAX", total));
	}

	public void broadcastDecryptingProgress(int itemsDecrypted, int itemsToDecrypt) {
		sendBroadcast(new Intent("CLOUD_SYNC_DECRYPTING_PROGRESS")
			.setPackage(getPackageName())
			.putExtra("CLOUD_SYNC_DECRYPTING_PROGRESS_ITEMS_DECRYPTED", itemsDecrypted)
			.putExtra("CLOUD_SYNC_DECRYPTING_PROGRESS_ITEMS_TO_DECRYPT", itemsToDecrypt));
	}

	public void broadcastAnalysisProgress(int itemsAnalyzed, int itemsToAnalyze) {
		// Receivers match extra keys by exact string, spelling included.
		sendBroadcast(new Intent("CLOUD_SYNC_ANALYSIS_PROGRESS")
			.setPackage(getPackageName())
			.putExtra("CLOUD_SYNC_ANALYSIS_PROGRESS_ITEMS_ANALIZED", itemsAnalyzed)
			.putExtra("CLOUD_SYNC_ANALYSIS_PROGRESS_ITEMS_TO_ANALYZE", itemsToAnalyze));
	}

	public void broadcastItemDescriptionSynced(VaultItem item, int itemsSynced, int itemsToSync) {
		sendBroadcast(new Intent("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED")
			.setPackage(getPackageName())
			.putExtra("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED_ITEM_ID", item.itemId)
			.putExtra("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED_ITEM_FILE_NAME", item.lookupKey)
			.putExtra("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED_ITEM_NAME", item.name)
			.putExtra("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED_ITEMS_SYNCED", itemsSynced)
			.putExtra("CLOUD_SYNC_ITEM_DESCRIPTION_SYNCED_ITEMS_TO_SYNC", itemsToSync));
	}
	
	public void broadcastItemContentSynced(VaultItem item, int itemsSynced, int itemsToSync) {
		sendBroadcast(new Intent("CLOUD_SYNC_ITEM_CONTENT_SYNCED")
			.setPackage(getPackageName())
			.putExtra("CLOUD_SYNC_ITEM_CONTENT_SYNCED_ITEM_ID", item.itemId)
			.putExtra("CLOUD_SYNC_ITEM_CONTENT_SYNCED_ITEM_FILE_NAME", item.lookupKey)
			.putExtra("CLOUD_SYNC_ITEM_CONTENT_SYNCED_ITEM_NAME", item.name)
			.putExtra("CLOUD_SYNC_ITEM_CONTENT_SYNCED_ITEMS_SYNCED", itemsSynced)
			.putExtra("CLOUD_SYNC_ITEM_CONTENT_SYNCED_ITEMS_TO_SYNC", itemsToSync));
	}
	
	public void broadcastSyncCancelled() {
		sendBroadcast(new Intent("CLOUD_SYNC_CANCELLED").setPackage(getPackageName()));
	}

	public void broadcastSyncFinished() {
		sendBroadcast(new Intent().setAction("CLOUD_SYNC_FINISHED").setPackage(getPackageName()));
	}

	public void broadcastItemChanged(String itemId) {
		sendBroadcast(new Intent().setAction("com.ixvozo.wallet.item.edit.item_changed")
				.setPackage(getPackageName())
				.putExtra("com.ixvozo.wallet.item.edit.item_id", itemId));
	}

	public void broadcastItemDeleted(String filename) {
		sendBroadcast(new Intent().setAction("item_deleted")
				.setPackage(getPackageName())
				.putExtra("item_deleted_filename", filename));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (contentView != null && contentView instanceof AVGWalletView) {
			((AVGWalletView)contentView).onOrientationChanged(newConfig.orientation);
		}
	}
	
	public void lockApp() {
		// clear everything from the activity stack
		finishAllActivities();
		// All registered activities, this one included, have already been asked to finish. Only
		// the lock screen remains.
		Intent intent = new Intent(this, LockActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}

	public void onLockScreen() {
	}

	public void openMain() {
		finishAllActivities();
		
		Intent intent = new Intent(this, MainActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}

	public void onMainOpened() {}
	
	public void openKeyRecover() {
		Intent intent = new Intent(this, KeyRecoverActivity.class);
		startActivity(intent);
	}
	
	public void onKeyRecoverOpened() {}
	
	public void openAbout() {
		Intent intent = new Intent(this, AVGWalletAboutActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}
	
	public void onAboutOpened() {}
	
	public void openLicenseList() {
		startActivity(new Intent(this, AVGWalletLicenseListActivity.class));
	}
	
	public void openLicense(
			int licenseTextResource,
			int title) {
		startActivity(
			new Intent(this, AVGWalletLicenseActivity.class)
			.putExtra("license_id", licenseTextResource)
			.putExtra("license_name", title));
	}
	
	public void onLicenseOpened() {}

	public void onLicenseListOpened() {}
	
	public void openEula() {
		startActivity(new Intent(this, EULAActivity.class));
	}

	public void onEulaOpened() {}
	
	/**
	 * failureCode is boxed, so null can be passed, as startLogin does.
	 */
	public void openServerLogin(String hintEmail, Integer failureCode, boolean btnBackVisible) {
		startActivity(new Intent(this, AVGServerLoginActivity.class)
			.putExtra("ALLOW_BACK", btnBackVisible)
			.putExtra("login", hintEmail)
			.putExtra("failure", failureCode));
	}
	
	public void onServerLoginOpened() {}
	

	public void openServerRegister(String hintEmail, boolean allowBack) {
		startActivity(new Intent(this, AVGServerRegisterActivity.class)
			.putExtra("ALLOW_BACK", allowBack)
			.putExtra("HINT_EMAIL", hintEmail));
	}
	
	public void openServerAccount(String hintEmail, boolean allowBack) {
		startActivity(new Intent(this, AVGServerAccountActivity.class)
			.putExtra("ALLOW_BACK", allowBack)
			.putExtra("HINT_EMAIL", hintEmail));
	}	
	
	public void onServerAccountOpened() {}

	public void openSelectCloud() {
		startActivity(new Intent(this, SelectCloudActivity.class));
	}
	
	public void onSelectCloudOpened() {}

	public void openDefinePin() {
		startActivity(new Intent(this, DefinePINActivity.class));
	}
	
	public void onDefinePinOpened() {}

	public void openChangePin() {
		startActivity(new Intent(this, ChangePINActivity.class));
	}
	
	public void onChangePinOpened() {}

	public void onPromptOpened() {
	}

	public void logRegisterPrompt() {
		Log.e(getClass().getSimpleName(), "showRegisterPrompt");
	}

	public void openServerRegisterPage(String email, boolean allowBack) {
		startActivity(new Intent(this, AVGServerRegisterActivity.class)
			.putExtra("ALLOW_BACK", allowBack)
			.putExtra("HINT_EMAIL", email));
	}



	/**
	 * Open the help activity.
	 */
	public void openHelp() {
		Intent intent = new Intent(this, AVGWalletHelpActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}

	/**
	 * Opens item detail activity for an existing item
	 * @param item Item to open in detail view
	 */
	public void openItem(VaultItem item) {
		startActivity(
			new Intent(this, ItemActivity.class)
					.putExtra("item", item.lookupKey));
	}
	
	public void onItemOpened() {}

	/**
	 * Opens edit activity for an existing item.
	 * @param item Item to edit.
	 */
	public void editItem(VaultItem item) {
		editItem(item, null);
	}

	/**
	 * Opens edit activity for an existing item and specified param value
	 * @param item Item to edit.
	 * @param param Value to be opened with item based on edit
	 */
	public void editItem(VaultItem item, String param) {
		if (item != null) {						
			if (param == null)
				startActivity(new Intent(this, ItemEditActivity.class).putExtra("item", item.lookupKey));
			else			
				startActivity(new Intent(this, ItemEditActivity.class)
										.putExtra("item", item.lookupKey)
										.putExtra("item_param", param));
		}			
	}

	/**
	 * Starts picture item creator.
	 * @param pageIndex Page index to add picture item to
	 * @param cellIndex Cell index to add picture item to
	 */
	public void addPictureItem(int pageIndex, int cellIndex, int rowIndex) {
		startActivity(new Intent(this, ItemEditActivity.class)
				.putExtra("new_item_picture", true)
				.putExtra("screen", pageIndex)
				.putExtra("column", cellIndex)
				.putExtra("row", rowIndex));
	}
	
	/**
	 * Shows item chooser dialog for adding a new item to the specified
	 * location in vault layout.
	 * @param pageIndex Index of page where to add item
	 * @param cellIndex Index of cell where to add item
	 */
	public void showAddItemDialog(final int pageIndex, final int cellIndex, final int rowIndex) {
		MenuOption[] options = new MenuOption[] {
				new MenuOption(this, R.string.add_credit_card, R.drawable.credit_card),
				new MenuOption(this, R.string.add_login, R.drawable.login),
				new MenuOption(this, R.string.add_id_item, R.drawable.id),
				new MenuOption(this, R.string.add_picture, R.drawable.image),
				new MenuOption(this, R.string.add_other_item, R.drawable.file),
				new MenuOption(this, R.string.add_secret_note, R.drawable.secure_note),
			};

		final int layout;
		// Before API 11 the app's own copy of the layout is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			layout = android.R.layout.simple_dropdown_item_1line;	
		} else {
			layout = R.layout.simple_dropdown_item_1line;
		}
		
		final ArrayAdapter<MenuOption> adapter = new ArrayAdapter<MenuOption>(
				this,
				layout,
				android.R.id.text1,
				options) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is ignored; each of the six rows is inflated anew.
				final View view = getLayoutInflater().inflate(layout, null);
				final TextView text = (TextView) view.findViewById(android.R.id.text1);
				text.setPadding(10, 10, 10, 10);
				final MenuOption item = getItem(position);
				text.setCompoundDrawablesWithIntrinsicBounds(item.iconId, 0, 0, 0);


				text.setText(item.textId);
				// Rounds 5 dp to whole pixels; for example, density 1.5 gives 8 px and density 2.0
				// gives 10 px.
				int dip5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				text.setCompoundDrawablePadding(dip5);
				return view;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.add_new_item)
				.setIcon(R.drawable.content_new)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent (AVGWalletActivity.this, ItemEditActivity.class);
						final MenuOption item = adapter.getItem(which);
						
						// Case labels on resource ids need them to be compile-time constants. The
						// picture option opens its own creator and starts nothing here.
						switch (item.textId) {
						case R.string.add_credit_card:
							intent = intent.putExtra("new_item_credit_card", true);
							break;
						case R.string.add_login:
							intent = intent.putExtra("new_item_login_item", true);
							break;
						case R.string.add_id_item:
							intent = intent.putExtra("new_item_id", true);
							break;
						case R.string.add_picture:
							addPictureItem(pageIndex, cellIndex, rowIndex);
							return;
						case R.string.add_other_item:
							intent = intent.putExtra("new_item_other_item", true);
							break;
						case R.string.add_secret_note:
							intent = intent.putExtra("new_item_secret_note", true);
							break;
						default:
							return;
						}
						
						intent = intent
							.putExtra("screen", pageIndex)
							.putExtra("column", cellIndex)
							.putExtra("row", rowIndex);

						startActivity(intent);
					}
				}).setCancelable(true);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		
		logEvent(R.string.GA_ACTION_S_ADDITEMMAINSCREEN);
	}

	/**
	 * Closes this activity. Convenience method for standard {@link #finish()}
	 */
	public void closeActivity() {
		finish();
	}

	/* Navigation steps the screens call; the defaults finish, broadcast or open, or do nothing. */

	/**
	 * Steps back from this screen; by default it finishes.
	 */
	public void goBack() {
		finish();
	}

	/**
	 * Called after an item's details were closed; nothing by default.
	 */
	public void closeDetails() {
	}

	/**
	 * Hides the keyboard and finishes; by default it only finishes.
	 */
	public void hideKeyboardAndFinish() {
		finish();
	}

	/**
	 * Called after an item was deleted from its editor; nothing by default.
	 */
	public void onItemsChanged() {
	}

	/**
	 * Refreshes the items the screen shows before an item opens for editing; nothing by default.
	 */
	public void refreshItems() {
	}

	/**
	 * Takes a deleted item off the screens by broadcasting its deletion.
	 */
	public void removeItemFromList(String lookupKey) {
		broadcastItemDeleted(lookupKey);
	}

	/**
	 * Called before a file item opens for editing; nothing by default.
	 */
	public void prepareItemEdit() {
	}

	/**
	 * The follow-up action after a screen closed itself; nothing by default.
	 */
	public void afterClose() {
	}

	/**
	 * The transition of a step back; none by default.
	 */
	public void applyBackTransition() {
	}

	/**
	 * Called after the account was registered; nothing by default.
	 */
	public void onSignedIn() {
	}

	/**
	 * Shows the screen before this one; nothing by default.
	 */
	public void showPreviousScreen() {
	}

	/**
	 * Opens the account sign-in.
	 */
	public void startLogin() {
		openServerLogin(null, null, false);
	}

	/**
	 * Closes the licence agreement once it was accepted.
	 */
	public void dismissEula() {
		finish();
	}

	/**
	 * Locks the vault and finishes all of the app's screens.
	 */
	void exitApp() {
		((AVGWalletApplication) getApplication()).getWalletManager().closeKeyStore();
		finishAllActivities();
	}

	/**
	 * Closes this screen.
	 */
	protected void close() {
		finish();
	}

	/**
	 * Cancels this screen.
	 */
	protected void cancel() {
		finish();
	}

	/**
	 * The back action of this screen; by default it finishes.
	 */
	protected void onBackAction() {
		finish();
	}

	/**
	 * Called when the user cancels this screen; by default it finishes.
	 */
	protected void onCancel() {
		finish();
	}

	/**
	 * Finishes this step of a flow.
	 */
	public void finishScreen() {
		finish();
	}

	/**
	 * Finishes this activity.
	 */
	public void finishActivity() {
		finish();
	}

	/**
	 * Closes the item shown.
	 */
	public void closeItem() {
		finish();
	}

	/**
	 * Back into the start routing of the main screen.
	 */
	public void continueToApp() {
		openMain();
	}

	/**
	 * Opens the step after the PIN was defined: the account registration.
	 */
	public void openNextScreen(String hintEmail, boolean allowBack) {
		openServerRegister(hintEmail, allowBack);
	}

	/**
	 * Open select cloud activity
	 * @param cloudType Currently selected cloudType from Settings
	 * @param asDialog Should the new activity open as a dialog or full screen 
	 */
	public void openSelectCloudDialog(String cloudType, boolean asDialog) {
		Intent openSelectCloudIntent = new Intent(this, SelectCloudActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		openSelectCloudIntent.putExtra("com.ixvozo.vault.cloudservice.extra_cloud", cloudType);
		openSelectCloudIntent.putExtra("com.ixvozo.vault.cloudservice.asDialog", asDialog);
		startActivity(openSelectCloudIntent);
	}
	
	public void onCloudDialogOpened() {
	}
	
	/**
	 * Open Sync activity
	 */
	public void openSync() {
		Intent openSyncIntent = new Intent(this, SyncActivity.class);
		startActivity(openSyncIntent);
	}
	
	public void onSyncOpened() {
	}

	/**
	 * Open Settings activity
	 */
	public void openSettings() {
		Intent openSettingsIntent = new Intent(this, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(openSettingsIntent);
	}
	
	public void onSettingsOpened() {
	}

	/**
	 * Open SettingsTimers activity
	 */
	public void openSettingsTimers() {
		Intent openSettingsTimersIntent = new Intent(this, SettingsTimersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(openSettingsTimersIntent);
	}
	
	public void onSettingsTimersOpened() {
	}

	/**
	 * Moves this activity to background. Implemented with {@link #moveTaskToBack(boolean)}
	 */
	public void moveToBackground() {
		moveTaskToBack(true);
	}
	
	/**
	 * Choose file using the {@link FileChooseActivity} file chooser.
	 * @param file Path to initialize the file chooser to.
	 * @param callback Callback that receives the results of the file chooser.
	 */
	public void chooseFile(String file, FileCallback callback) {
		fileCallback = callback;

		// 456567 must match the case in onActivityResult.
		startActivityForResult(
			new Intent(this, FileChooseActivity.class)
				.putExtra("path", file),
				456567);
	}
	
	
	/**
	 * Opens a picker for choosing a picture from the gallery or any other
	 * picture picker provided by device.
	 * @param imageCallback Callback that receives the selected image.
	 */
	public void pickImageFromGallery(ImageCallback imageCallback) {

		((AVGWalletApplication) getApplication()).getWalletManager().setChoosePhoto(true);
		imageUri = null;
		//save callback (activity will get a response in onActivityResult)
		galleryCallback = imageCallback;
		startActivityForResult(Intent.createChooser(
				new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"),
				getResources().getString(R.string.add_picture_from_gallery)), 
				23454);
	}
	/**
	 * Opens the camera activity for taking a picture.
	 * @param imageCallback Callback that receives the image taken with camera.
	 */
	public void takePhoto(ImageCallback imageCallback) {
		((AVGWalletApplication) getApplication()).getWalletManager().setChoosePhoto(true);
		imageUri = null;
		//save callback (activity will get a response in onActivityResult)
		cameraCallback = imageCallback;

		startActivityForResult(new Intent(AVGWalletActivity.this,
				CameraActivity.class), 12346);
	}
	
	/**
	 * Returns clockwise degrees. A content URI uses the MediaStore orientation column. A file URI
	 * maps the EXIF tag. Anything else, including an empty cursor or unreadable EXIF, gives 0.
	 */
	private int getExifOrientation(Context context, Uri selectedImage) {
		// check the orientation of the image and display it right way
		if (selectedImage.getScheme().equals("content")) {
			String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
			Cursor cur = context.getContentResolver().query(selectedImage, orientationColumn, null, null, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					int orientation = cur.getInt(0);
					cur.close();
					return orientation;
				} else {
					cur.close();
				}
			}
		}
		if (selectedImage.getScheme().equals("file")) {
			try
			{
				ExifInterface exif = new ExifInterface(selectedImage.getPath());
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// Mirrored EXIF orientations fall to the default and give 0.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
				}
			}
			catch (IOException e)
			{
				Log.e("asd", "Error checking exif", e);
			}
		}

		return 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("VAULT_MAIN", "onActivityResult: " + this.getClass().getName());
		
	    switch (requestCode) {
	    // No request in this class uses 11111. The result only clears the recorded last activity.
	    case 11111:
	    	// Reset the option 
			((AVGWalletApplication) getApplication()).getWalletManager().setLastActivity(null);
			break;
	    // Camera flow: a successful shot goes to crop, with tmp_picture and no crop callback. The
	    // crop result, request 23455, then delivers the image or retakes the photo.
	    case 12346:
			((AVGWalletApplication) getApplication()).getWalletManager().setChoosePhoto(false);
	    	// Reset the option 
			((AVGWalletApplication) getApplication()).getWalletManager().setLastActivity(null);
			// making sure there is a callback to pass image to
			if (cameraCallback != null) {
				if (resultCode == RESULT_OK) {
					// Open crop image activity with camera output
					if (cameraCallback != null) { 
						cropImage("tmp_picture", null, R.array.buttons_retake_save);
					} else {
						showImagePreview(Uri.fromFile(new File("tmp_picture")));						
					}
				} else {
					// fail
					cameraCallback.onImageReady(null, imageUri);
					// release callback
					cameraCallback = null;
				}
			} else {
				// Without a waiting callback the result is dropped, and the lastPauseTime reset at
				// the end of this method does not happen.
				return;
			}
			break;
	    // Gallery flow: the chosen image is copied into tmp_picture, rotated and downscaled, then
	    // shown for approval under request 23456.
	    case 23454:
			((AVGWalletApplication) getApplication()).getWalletManager().setChoosePhoto(false);
	    	// Reset the option 
			((AVGWalletApplication) getApplication()).getWalletManager().setLastActivity(null);
			// making sure there is a callback to pass image to
			if (galleryCallback != null) {
				if (resultCode == RESULT_OK) {
					try {
						
						// Kept so callbacks receive the source URI; takePhoto resets it, so camera
						// results carry null.
						imageUri = data.getData();
						// A missing result intent or a URI without a scheme throws here. The catch
						// below then reports a null image and releases the callback.
						int exifRotation = getExifOrientation(this, data.getData());
						Uri imagePath = data.getData();
						boolean copied = false;
						if (imagePath != null) {
							InputStream is = getContentResolver().openInputStream(imagePath);
							try {
								FileOutputStream fos = openFileOutput("tmp_picture", Context.MODE_PRIVATE);
								copied = MediaFileUtils.copyStream(is, fos);
								fos.close();
							} finally {
								is.close();
							}
						}
						Log.d("CameraView", "Temp file copied " + copied);
						rotateAndDownscale(exifRotation);
						
						showImagePreview(Uri.fromFile(new File("tmp_picture")));
						
					} catch (Exception e) {
						Log.e("asd", "problem opening chosen picture", e);
						galleryCallback.onImageReady(null, null);
						galleryCallback = null;
					}
				} else {
					//report fail
					galleryCallback.onImageReady(null, null);
					//release callback
					galleryCallback = null;
				}
			} else {
				return;
			}
			break;
		case 456567:
			((AVGWalletApplication) getApplication()).getWalletManager().setChoosePhoto(false);
	    	// Reset the option 
			((AVGWalletApplication) getApplication()).getWalletManager().setLastActivity(null);
			// The file chooser always reports, with null on any result other than OK, and then
			// releases the callback.
			if (fileCallback != null) {
				if (resultCode == RESULT_OK) {
					Uri uri = data.getData();
					fileCallback.onFileReady(new File(uri.getPath()));
				} else {
					fileCallback.onFileReady(null);
				}
				//release callback
				fileCallback = null;
			} else {
				return;
			}
			break;
		// The crop result goes to the crop callback if one was given. Otherwise it returns to the
		// gallery preview, or finishes the camera flow. In the camera flow, OK delivers the image
		// and cancel retakes.
		case 23455:
			((AVGWalletApplication) getApplication()).getWalletManager().setChoosePhoto(false);
			
			if (cropCallback != null) {
				Bitmap bitmap = null;
				if (!TextUtils.isEmpty("tmp_picture")) {
					InputStream ins;
					try {
						ins = openFileInput("tmp_picture");
						bitmap = BitmapFactory.decodeStream(ins);
						ins.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The bitmap is null if tmp_picture is missing or cannot be decoded.
				cropCallback.onImageReady(bitmap, imageUri);
			} else if (galleryCallback != null) {
				showImagePreview(Uri.fromFile(new File("tmp_picture")));
			} else {
				if (cameraCallback != null) {
					if (resultCode == RESULT_OK) {
						deliverTempImage("tmp_picture");
					} else if (resultCode == Activity.RESULT_CANCELED) {
						takePhoto(cameraCallback);
					}
				}
			}
			break;
		// Preview result: OK delivers tmp_picture. Cancel restarts whichever source still has a
		// callback. RESULT_FIRST_USER reopens the crop with no callback, which leads back to the
		// preview.
		case 23456:
			((AVGWalletApplication) getApplication()).getWalletManager().setChoosePhoto(false);
			
			if (resultCode == RESULT_OK) {
				deliverTempImage("tmp_picture");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (galleryCallback != null) {
					pickImageFromGallery(galleryCallback);
				}
				if (cameraCallback != null) {
					takePhoto(cameraCallback);
				}
			} else if (resultCode == RESULT_FIRST_USER) { // the preview asks to edit the picture again
				cropImage("tmp_picture", null, 0);
			}
			break;
		default:
			break;
		}
	    // Reset last paused time, to bypass passcode
		lastPauseTime = System.currentTimeMillis();
	}
	
	/**
	 * Delivers to every callback still set and releases each one, so a second delivery finds none.
	 */
	private void deliverTempImage(String imagePath) {
		// Obtain the bitmap
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(imagePath)) {
			InputStream ins;
			try {
				ins = openFileInput(imagePath);
				bitmap = BitmapFactory.decodeStream(ins);
				ins.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Delete temp file
		File tempFile = new File(MediaFileUtils.getTempPicturePath(this));
		if (tempFile.exists())
			tempFile.delete();
		
		// Send image back as approved
		if (galleryCallback != null) {
			galleryCallback.onImageReady(bitmap, imageUri);
			galleryCallback = null;
		}
		if (cameraCallback != null) {
			cameraCallback.onImageReady(bitmap, imageUri);
			cameraCallback = null;
		}
	}
	
	private void showImagePreview(Uri uri) {
		String title = null;
		// When both callbacks are set, the camera title wins because it is assigned last.
		if (galleryCallback != null) { 
			title = getString(R.string.preview_gallery);
		}
		if (cameraCallback != null) {
			title = getString(R.string.preview_camera);
		}
		Intent previewIntent = new Intent(this, ImagePreviewActivity.class);
		previewIntent.setAction("com.ixvozo.vault.ImagePreviewActivity.APPROVE");
		previewIntent.setData(uri);
		previewIntent.putExtra("com.ixvozo.vault.TITLE", title);
		// Set before starting the preview so that onStop, running as the preview opens, clears the
		// last activity instead of recording it.
		setChoosePhotoFlag(true);
		startActivityForResult(previewIntent, 23456);
	}
	
	public void cropImage(String path, ImageCallback callback, int resButtons) {
		// Internal callers pass null, which routes the crop result to the preview or camera
		// branches in onActivityResult.
		cropCallback = callback;
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", path);

		intent.putExtra("aspectX", 0);
		intent.putExtra("aspectY", 0);
		intent.putExtra("scale", true);
		
		// scale down if too large
		intent.putExtra("max_edge_size", 800);
		intent.putExtra("com.ixvozo.vault.confirmation_buttons", resButtons);
		
		setChoosePhotoFlag(true);
		startActivityForResult(intent, 23455);
	}
	
	/**
	 * Decode image file and downscale it to be no larger than
	 * 800x800 pixels in area.
	 * 
	 * @param angle rotation angle to apply
	 * @throws IOException on file read/write error
	 */
	private void rotateAndDownscale(int angle) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// The first pass reads only the dimensions into outWidth and outHeight. No pixels are
		// decoded, so a large file costs no memory here.
		options.inJustDecodeBounds = true;

		InputStream ins = openFileInput("tmp_picture");		
		BitmapFactory.decodeStream(ins, null, options);
		ins.close();

		// Each pass doubles the sample size until the decoded area, width times height divided by
		// inSampleSize squared, fits in 800 x 800 = 640,000 pixels. For a 4000 x 3000 source
		// (12,000,000 pixels) the limit grows 640,000, then 2,560,000, then 10,240,000, then
		// 40,960,000, so inSampleSize ends at 8 and the decode is 500 x 375. The size stays a
		// power of two.
		while ((options.outWidth * options.outHeight) >
			(options.inSampleSize * 800 *
					800 * options.inSampleSize)) {
			options.inSampleSize *= 2;
		}
		
		options.inJustDecodeBounds = false;
		ins = openFileInput("tmp_picture");
		Bitmap srcBitmap = BitmapFactory.decodeStream(ins, null, options);
		ins.close();
		
		Matrix matrix = new Matrix();
		// The angle is in degrees, as returned by getExifOrientation: 0, 90, 180 or 270.
		matrix.preRotate(angle);
		Bitmap dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, 
				srcBitmap.getWidth(), srcBitmap.getHeight(),
				matrix, false);
		
		// Recycle the source bitmap unless createBitmap returned it
		if (srcBitmap != dstBitmap) {
			srcBitmap.recycle();
			System.gc();
		}
		
		// This overwrites the same tmp_picture that was just read. Both input streams must be
		// closed before this point. The file ends up as a JPEG at quality 90, whatever format it
		// had before.
		OutputStream ous = openFileOutput("tmp_picture", Context.MODE_PRIVATE);
		dstBitmap.compress(Bitmap.CompressFormat.JPEG, 90, ous);
		ous.close();
	}
	
	@Override
	protected void onResume() {
		Log.d("VAULT_MAIN", "onResume: " + this.getClass().getName());
		AVGWalletApplication application = (AVGWalletApplication) getApplication();
		//request app lock regardless of activity after closing AVG key store
		if (application.getWalletManager().isKeyStoreLocked() && !getClass().equals(LockActivity.class)) {
			//If key store expired, show lock
			if (application.getWalletManager().isSignedIntoAvg()) {
				lockApp();
			}
            super.onResume();
			return;
		}
		String lastActivityName = application.getWalletManager().getLastActivity();
		//if _last_ activity that destroyed itself paused but was not in foreground, require pin
		if (lastActivityName != null
			&& !lastActivityName.equals(MainActivity.class.getName())
			&& !lastActivityName.equals(LockActivity.class.getName())
		    && getClass().getName().equals(MainActivity.class.getName()) //only activate lock when MainActivity is loaded
		    && application.getWalletManager().isKeyStoreExpired(this, lastPauseTime) ) {
			lockApp();
		}
		
		clearClipboardIfMatches(application);
		
		//if returning to the last visited activity, lock only if the key store expired
		if (getClass().getName().equals(lastActivityName)) {
			// Returning to the file chooser keeps the last activity recorded and skips the timer
			// reset and the later lock checks.
			if (lastActivityName.equals(FileChooseActivity.class.getName())) {
				super.onResume();
				return;
			}
			if (application.getWalletManager().isKeyStoreExpired(this, lastPauseTime)) {
				lockApp();
			}
		} 
		((AVGWalletApplication) getApplication()).getWalletManager().setLastActivity(null);
		resetAutoLockTimer();
		
		// The auto-lock setting is in seconds and is compared in milliseconds; for example, 30 s
		// becomes 30,000 ms. Locking needs all three conditions: more time has passed since the
		// last pause, a key store exists, and it has expired.
		if (System.currentTimeMillis() - lastPauseTime > application.getSettingsManager().getAutoLockSeconds() * 1000
				 && application.getWalletManager().keyStoreExists() && application.getWalletManager().isKeyStoreExpired(this, lastPauseTime)) {
			lockApp();
		}
		//show new break-in attempts on activity change
		if (getContentView() != null && getContentView() instanceof AVGWalletView
				&& !(getContentView() instanceof LockView)
				&& !(getContentView() instanceof KeyRecoverView)) {
			((AVGWalletView)getContentView()).scheduleBreachCheck();
		}
	
		callStateReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, android.content.Intent intent) {
				// call state changes are currently ignored
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(callStateReceiver, new IntentFilter("com.ixvozo.vault.AVGWalletActivity.CALL_STATE_ACTION"));
		
		//register listeners for call
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The old listener is stopped before it is replaced, so at most one call-state listener is
		// registered per activity.
		if (callStateListener != null)
			manager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		callStateListener = new CallStateListener();
		// onPause clears this reference and stops the listener.
		callStateListener.broadcastManager = LocalBroadcastManager.getInstance(this);
		manager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		super.onResume();

		//schedule delayed garbage collection (to allow ui transitions to somewhat settle)
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				System.gc();
			}
		}, 3000);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Log.d("VAULT_MAIN", "onPause: " + this.getClass().getName());
		
		// This value is static, so the next activity to resume, of any class, measures expiry from
		// this pause.
		lastPauseTime = System.currentTimeMillis();
		cancelAutoLock();
		
		if (callStateReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(callStateReceiver);
			} catch (Exception e) {
			}
			callStateReceiver = null;
		}
		
		if (callStateListener != null) {
			callStateListener.broadcastManager = null;
			TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			manager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
			callStateListener = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		View view = getContentView();
		// Back first closes an open "more" view and finishes only when none is shown.
		if (view == null || !(view instanceof AVGWalletView) || !((AVGWalletView)view).isMoreVisible()) {
			//standard back button action (activity finishes)
			super.onBackPressed();
		} else {
			((AVGWalletView) view).setMoreVisible(false);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		resetAutoLockTimer();
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		resetAutoLockTimer();
		
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		resetAutoLockTimer();
		
		return super.dispatchTrackballEvent(event);
	}
	
	private void resetAutoLockTimer() {
		// Without a content view no timer is started, and cancelAutoLock skips as well.
		if (getContentView() == null) return;
		lastUserInteraction = System.currentTimeMillis();
		// Removing before posting leaves at most one pending auto-lock. Every key, touch,
		// trackball or text change pushes it back by the full timeout.
		handler.removeCallbacks(autoLockRunnable);
		if (autoLockRunnable == null) {
			autoLockRunnable = new AutoLockRunnable(this);
		}
		// Seconds to milliseconds; for example, 60 s becomes a 60,000 ms delay.
		handler.postDelayed(autoLockRunnable, ((AVGWalletApplication)getApplication()).getSettingsManager().getAutoLockSeconds() * 1000);
	}

	private void cancelAutoLock() {
		if (getContentView() == null) return;
		handler.removeCallbacks(autoLockRunnable);
		autoLockRunnable = null;
	}
	
	public static void finishAllActivities() {
		if (AVGWalletActivity.activities == null)
			return;
		List<WeakReference<AVGWalletActivity>> victims = null;
		synchronized (AVGWalletActivity.activities) {
			// finish() only requests the finish. onDestroy, which removes the entry, runs later,
			// so the list does not change during this loop. Cleared references are collected first
			// and removed after the loop.
			for (WeakReference<AVGWalletActivity> activity : AVGWalletActivity.activities) {
				if (activity.get() != null) {
					activity.get().finish();
				} else {
					if (victims == null) {
						victims = new ArrayList<WeakReference<AVGWalletActivity>>();
					}
					victims.add(activity);
				}
			}
			if (victims != null) {
				AVGWalletActivity.activities.removeAll(victims);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The content view gets the key first; true consumes it.
		if (getContentView().onKeyDown(keyCode, event)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Calls the base {@link Activity#onResume()} directly, skipping the lock and
	 * clipboard checks of {@link #onResume}.
	 */
	public void onResumeBase() {
		super.onResume();		
	}

	/**
	 * Clear any text from the clipboard that matches text from clipboard text that we had cached.
	 * @param application application holding the cached clipboard text
	 */
	@SuppressLint("NewApi")
	private void clearClipboardIfMatches(AVGWalletApplication application) {
		String clipboardText = application.getWalletManager().getClipboardText();
		boolean cleared = false;
		if (!TextUtils.isEmpty(clipboardText)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Cleared only when the clipboard still holds exactly the cached text.
				if (clipboard.hasText() && clipboardText.equals(clipboard.getText().toString())) {
					clipboard.setText("");
					cleared = true;
				}
			} else {
				ClipData clip;
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard.hasPrimaryClip()
						&& (clip = clipboard.getPrimaryClip()) != null) {
					for (int i = 0; i < clip.getItemCount(); ++i) {
						if (clipboardText.equals(clip.getItemAt(i).getText())) {
							String label = "";
							// The whole primary clip is replaced with one empty text item.
							clipboard.setPrimaryClip(new ClipData(
									label,
									new String[]{ "" },
									new ClipData.Item("")));
							cleared = true;
							break;
						}
					}
				}
			}
			if (cleared) {
				// The cache is kept when nothing matched, so the check repeats on each resume.
				application.getWalletManager().setClipboardText("");
			}
		}
	}
}
