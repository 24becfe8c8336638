/*
 * Keeps the vault's local state around the application object: a master key store that supplies
 * the AES key, encrypted preferences for flags and account data, and item files under the app's
 * files directory, where an item is an encrypted descriptor (.avp) with an encrypted content file
 * (.avw) of the same base name. Local calls load, save, rename and delete these pairs; deleting
 * leaves a descriptor marked deleted as a tombstone. sync() lists the cloud folder, downloads
 * descriptors into a temp directory, compares them with local ones by modification date, and runs
 * the resulting upload, download, replace and delete tasks on a small thread pool that shares
 * progress counters and an error list. A key store must be created or opened before any item is
 * encrypted or decrypted, since getAesKey reads it. Break-in records, gallery export and one
 * temporary item are kept alongside.
 */
package com.ixvozo.vault;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.ixvozo.vault.crypto.AesCrypto;
import com.ixvozo.vault.crypto.DescriptorFormatException;
import com.ixvozo.vault.crypto.EncryptedPrefs;
import com.ixvozo.vault.crypto.EncryptedPrefsEditor;
import com.ixvozo.vault.crypto.MasterKeyStore;
import com.ixvozo.vault.avgserver.AvgAccountClient;
import com.ixvozo.vault.avgserver.ServerException;
import com.ixvozo.vault.cloudservice.CloudProvider;
import com.ixvozo.vault.cloudservice.CloudType;
import com.ixvozo.vault.cloudservice.ProgressListener2;
import com.ixvozo.vault.cloudservice.SignInCallback;
import com.ixvozo.vault.cloudservice.dropbox.DropboxCloudService;
import com.ixvozo.vault.cloudservice.gdrive.GoogleDriveService;
import com.ixvozo.vault.files.VaultFiles;
import com.ixvozo.vault.item2.CreditCardItem;
import com.ixvozo.vault.item2.FileItem;
import com.ixvozo.vault.item2.IdCardItem;
import com.ixvozo.vault.item2.ItemType;
import com.ixvozo.vault.item2.LoginItem;
import com.ixvozo.vault.item2.OtherItem;
import com.ixvozo.vault.item2.PictureItem;
import com.ixvozo.vault.item2.SecretNote;
import com.ixvozo.vault.item2.VaultItem;
import com.ixvozo.vault.lock.BreachAttempt;
import com.ixvozo.vault.lock.BreachUploader;
import com.ixvozo.vault.media.GalleryInserter;
import com.ixvozo.vault.media.MediaFileUtils;
import com.google.api.client.util.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class WalletController {

	static final String logTag = WalletController.class.getSimpleName();

	private final AVGWalletApplication app;
	/**
	 * Encrypted preferences file "avgwalletcontroller" holding sign-in state, first-run flags, the
	 * removed-key marker, break-in flags, the temporary item and clipboard text.
	 */
	private final EncryptedPrefs prefs;

	/**
	 * Path of temporary directory containing temporary files.
	 */
	static String tempDirPath;

	/**
	 * Path of files directory containing AVW/AVP files of secure items.
	 */
	static String itemsDirPath;
	/**
	 * Directory of break-in records: a .txt file holding location text, with an optional .jpg of
	 * the same base name.
	 */
	private static String breaksDirPath;

	/**
	 * List with lookup keys of items that are going to be removed.
	 */
	List<String> pendingRemovals = new Vector<String>();
	
	/**
	 * Default constructor.
	 * 
	 * @param app the application
	 */
	public WalletController(AVGWalletApplication app) {
		this.app = app;
		prefs = new EncryptedPrefs(app, "avgwalletcontroller");

		// Prepare required directories
		WalletController.tempDirPath = app.getCacheDir().getAbsolutePath() + "/temp";
		// The paths are static fields, so constructing another controller overwrites them for
		// every user of the class.
		WalletController.itemsDirPath = app.getFilesDir().getAbsolutePath() + "/items";
		WalletController.breaksDirPath = app.getFilesDir().getAbsolutePath() + "/breaks";

		// prepare required directories
		new File(tempDirPath).mkdirs();
		// mkdirs also creates missing parents and only returns false when the directory already
		// exists, so repeating it on each start has no effect.
		new File(itemsDirPath).mkdirs();
		new File(breaksDirPath).mkdirs();
		
		// Remove temporary files for vault items
		File cameraDir = MediaFileUtils.getOldPictureDir();
		// The old camera picture directory is emptied first because File.delete below removes a
		// directory only when it is empty.
		int count = MediaFileUtils.deleteFilesRecursively(cameraDir);
		if(count > 0) {
			Log.d("AVGWalletController", "Deleted " + count + " old images from the camera");
			
		}
		cameraDir.delete();
	}
	
	/**
	 * Retrieve the size (in bytes) of the locally stored item files.
	 * 
	 * @return the total size of the items in bytes
	 */
	public long getItemsSize() {
		return VaultFiles.getTotalSize(itemsDirPath);
	}

	/**
	 * Cloud service used by the application.
	 */
	CloudProvider cloudService;

	/**
	 * @return The type of cloud service the vault is associated with. Used for analytics.
	 */
	public CloudType getCloudServiceType() {
		// Detection runs only while no service is chosen; Dropbox is checked before Google Drive,
		// so with both signed in Dropbox wins and is kept in cloudService for later calls.
		CloudType cloudType = CloudType.None;
		if (cloudService == null) {
			// if service is not set set it according to auth method
			if (DropboxCloudService.getInstance(app).isAuthenticated()) {
				cloudService = DropboxCloudService.getInstance(app);
				cloudType = CloudType.Dropbox;
			} else if (GoogleDriveService.getInstance(app).isSignedIn()) {
				cloudService = GoogleDriveService.getInstance(app);
				cloudType = CloudType.GoogleDrive;
			} else {
				cloudType = CloudType.None;
			}
		} else {
			// Exact class comparison: a subclass of either service maps to None.
			cloudType = cloudService.getClass().equals(DropboxCloudService.class) ? CloudType.Dropbox : cloudService.getClass().equals(
					GoogleDriveService.class) ? CloudType.GoogleDrive : CloudType.None;
		}
		return cloudType;
	}

	/**
	 * KeyStore associated with the vault.
	 */
	private MasterKeyStore keyStore;

	/**
	 * @return true if the KeyStore associated with the vault is locked.
	 */
	public boolean isKeyStoreLocked() {
		return !isKeyStoreReady();
	}

	/**
	 * @return true if the KeyStore associated with the vault is ready.
	 */
	public boolean isKeyStoreReady() {
		// Ready means a store exists and holds a master key; closeKeyStore, deleteKeyStore and an
		// expired lock all drop the store, which makes this false.
		return keyStore != null && keyStore.getMasterKey() != null;
	}
	
	/**
	 * Returns true if the key store needs to be closed when activity is resumed
	 * 
	 * @param context activity context
	 * @return true if keyStore needs to be closed
	 */
	public boolean isKeyStoreExpired(Context context, long resumeTime) {
		// The lock timeout is in seconds and resumeTime in epoch milliseconds: with a 30 s timeout
		// and a resume 40 000 ms ago, 40 000 > 30 000, so the store is dropped and true returned.
		// Without an open store the result is false whatever the time.
		long timeout = app.getSettingsManager().getLockTimeout();
		boolean expired = false;
		
		if (keyStore != null && (System.currentTimeMillis() - resumeTime) > (timeout * 1000)) {
			keyStore = null;
			expired = true;
		}
		
		return expired;
	}

	/**
	 * Close the current vault if it is open.
	 */
	public void closeKeyStore() {
		keyStore = null;
	}

	/**
	 * Opens or creates the "Key_Store" file with the password and keeps it as the current store;
	 * on a security or descriptor-format failure the previous store stays in place and false is
	 * returned.
	 */
	public boolean createKeyStore(String password) {
		try {
			keyStore = new MasterKeyStore(app, "Key_Store", password);
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		} catch (DescriptorFormatException e) {
			return false;
		}
	}

	public boolean keyStoreExists() {
		return new File(app.getFilesDir(), "Key_Store").exists();
	}

	public boolean changeKeyStorePassword(String newPassword, String oldPassword) {
		boolean retval = false;
		// With a store open, it is first reopened with oldPassword; the call gives up only when
		// that fails and the settings first-run flag is already cleared. Otherwise the open store
		// gets the new password and is saved, or with no store a new one is created under
		// newPassword.
		if (isKeyStoreReady() && !createKeyStore(oldPassword) && !isSettingsFirstTime())
			return false;
		try {
			if (keyStore != null) {
				keyStore.setPassword(newPassword);
				keyStore.saveKeyFile();
			} else {
				keyStore = new MasterKeyStore(app, "Key_Store", newPassword);
			}
			retval = true;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (DescriptorFormatException e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * @return true if the user's signed into their AVG account.
	 */
	public boolean isSignedIntoAvg() {
		// Both the flag and a non-empty login are needed; a login left behind with the flag false
		// counts as signed out.
		boolean signedIn = prefs.getBoolean("SIGNED_IN_AVG", false);
		String avgLogin = prefs.getString("AVG_LOGIN", null);
		return (signedIn && !TextUtils.isEmpty(avgLogin));
	}
	
	/**
	 * Returns the AVG login associated with this vault.
	 * 
	 * @return An AVG login if one exists, otherwise null.
	 */
	public String getAvgLogin() {
		return prefs.getString("AVG_LOGIN", null);
	}

	public String avgSignIn(Context context, String accountId, String password) throws ServerException,
			IOException {
		// The server call runs first, so a ServerException or IOException leaves the stored login
		// and flag unchanged. The two values are committed separately.
		String authCookie = AvgAccountClient.signIn(context, accountId, password);
		prefs.edit().putString("AVG_LOGIN", accountId).commit();
		prefs.edit().putBoolean("SIGNED_IN_AVG", true).commit();
		return authCookie;
	}

	/**
	 * Sign out of the AVG account.
	 * 
	 * Note: this removes all items stored in the vault forever.
	 * 
	 * @return true if sign out completed successfully.
	 */
	public boolean avgSignOut() {
		boolean succeeded = false;
		try {
			// The sign-in values are cleared before the files; if listFiles returns null because
			// the items directory is missing, the resulting exception is caught, tracked and
			// reported as false.
			prefs.edit().putBoolean("SIGNED_IN_AVG", false).commit();
			prefs.edit().remove("AVG_LOGIN").commit();
			for(File file : new File(itemsDirPath).listFiles()) {
				file.delete();
			}
			succeeded = true;
		} catch (Exception e) {
			e.printStackTrace();
			app.getAnalyticsTracker().trackEvent(R.string.GA_ACTION_E_AVGSIGNOUTFAIL, e.toString(), null);
		}
		return succeeded;
	}

	/**
	 * Forgets the account sign-in (flag and login) without touching the items.
	 */
	public void resetSession() {
		prefs.edit().putBoolean("SIGNED_IN_AVG", false).commit();
		prefs.edit().remove("AVG_LOGIN").commit();
	}

	/**
	 * @return true while a cloud sync runs.
	 */
	public boolean isSyncRunning() {
		// The task lives in a static field of AVGWalletView, so this reports on whichever sync
		// that class started.
		return AVGWalletView.syncTask != null && AVGWalletView.syncTask.getStatus() == AsyncTask.Status.RUNNING;
	}

	/**
	 * Cancels the running cloud sync, if any.
	 */
	public void stopSync() {
		if (AVGWalletView.syncTask != null) {
			AVGWalletView.syncTask.cancel(true);
		}
	}

	/**
	 * @return true if a cloud service is signed in.
	 */
	public boolean isCloudSignedIn() {
		return (DropboxCloudService.getInstance(app).isAuthenticated() || GoogleDriveService.getInstance(app)
				.isSignedIn());
	}

	/**
	 * The given service becomes the current one before sign-in starts, whatever the outcome of the
	 * sign-in.
	 */
	public void authorize(CloudProvider service, Activity activity, WebView webView, SignInCallback callback) {
		cloudService = service;
		cloudService.authorize(activity, webView, callback);
	}


	/**
	 * Disconnects from cloud services.
	 */
	public void disconnectCloudServices() {
		DropboxCloudService dbxService = DropboxCloudService.getInstance(app);
		GoogleDriveService gDriveService = GoogleDriveService.getInstance(app);
		
		if (dbxService.isAuthenticated()) {
			dbxService.unlinkAccount();
		}
		if (gDriveService.isSignedIn()) {
			gDriveService.signOut();
		}
		// Clearing cloudService after the unlinks makes the next getCloudServiceType or sync
		// choose a service again.
		DropboxCloudService.releaseInstance();
		GoogleDriveService.resetInstance();
		cloudService = null;
	}

	public List<FileItem> listItemFiles() {
		return VaultFiles.listAvpFiles(itemsDirPath);
	}
	
	public List<VaultItem> loadAllItems(ProgressListener2 progressListener) {
		// Works in two passes: first it keeps only descriptors whose .avw partner exists, taking
		// the rest out of total, then it decrypts each kept descriptor. With 5 .avp files of which
		// one lacks its .avw, progress starts at 0 of 4.
		List<FileItem> files = listItemFiles();
		List<VaultItem> items = new ArrayList<VaultItem>();
		
		long total = files.size();
		long current = 0;
		
		// We need to check first if the files have valid AVP, AVW pairs
		List<String> realFiles = new ArrayList<String>();
		
		for (FileItem file : files) {
			try {
				// The base name is the text before the last dot; a name without a dot makes
				// lastIndexOf return -1, substring throws, and the file is dropped from the total.
				String itemKey = file.name.substring(0, file.name.lastIndexOf('.'));
				if(!new File(itemsDirPath + "/" + itemKey + ".avw").exists()) {
					total--;
					continue;
				}
				realFiles.add(itemKey);
				
			} catch (Exception e) {
				total--;
				
			}
		}
				
		notifyProgress(progressListener, 0, total);
		
		for (String itemKey : realFiles) {
			try {
				// Only descriptors are decrypted here; loadItemData reads the .avw contents on
				// demand. Items flagged deleted are tombstones and stay out of the list, and a
				// failing descriptor is logged and skipped.
				VaultItem item = loadItem(itemKey, null);

				if(item.deleted) {
					continue;
				}

				items.add(item);
			} catch (Exception e) {
				Log.w("Controller", "Ignoring invalid avp file: " + itemKey, e);
			}

			current++;
			notifyProgress(progressListener, current, total);
		}

		return items;
	}

	/**
	 * False for a missing, unreadable or tombstoned descriptor; OutOfMemoryError is caught
	 * separately because it is an Error, not an Exception.
	 */
	public boolean isItemValid(String itemKey) {
		boolean ret = false;
		try {
			VaultItem item = loadItem(itemKey, null);
			ret = !item.deleted;
		}
		catch (OutOfMemoryError err){
			ret = false;
		}
		catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Decoded icons keyed by item type; the generic icon is stored under the null key, which
	 * HashMap permits.
	 */
	private final Map<ItemType, Bitmap> iconCache = new HashMap<ItemType, Bitmap>();

	public Bitmap getIcon(ItemType itemType) {
		if (itemType == null) {
			try {
				// The drawable id is found by reflection: the lowercased enum name must match a
				// static int field of DrawableIds, otherwise the exception is logged and nothing
				// is cached.
				int iconId = DrawableIds.class.getField(ItemType.vault_generic_icon.name().toLowerCase(Locale.getDefault())).getInt(DrawableIds.class);
				Bitmap ico = BitmapFactory.decodeResource(app.getResources(), iconId);
				iconCache.put(itemType, ico);
			} catch (Exception e) {
				Log.e("asd", "Problem getting icon=" + itemType + " for item", e);
			}
		} else if (iconCache.get(itemType) == null) {
			try {
				int iconId = DrawableIds.class.getField(itemType.name().toLowerCase(Locale.getDefault())).getInt(DrawableIds.class);
				Bitmap ico = BitmapFactory.decodeResource(app.getResources(), iconId);
				iconCache.put(itemType, ico);
			} catch (Exception e) {
				Log.e("asd", "Problem getting icon=" + itemType + " for item", e);
			}
		}
		// Null when the reflective lookup or decoding failed for this type.
		return iconCache.get(itemType);
	}


	/**
	 * Reads and decrypts only the .avp descriptor, reporting 0, 1 and 2 of 2 steps, and returns
	 * null when the descriptor file does not exist.
	 */
	public VaultItem loadItem(String itemKey, final ProgressListener2 progressListener)
			throws DescriptorFormatException, IOException, InvalidAlgorithmParameterException,
			InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, ParserConfigurationException, SAXException {

		notifyProgress(progressListener, 0, 2);

		VaultItem item = null;
		if (new File(itemsDirPath + "/" + itemKey + ".avp").exists()) {
			FileInputStream fis = new FileInputStream(itemsDirPath + "/" + itemKey + ".avp");
			byte[] decrypted;
			try {
				decrypted = AesCrypto.decryptFromStream(getAesKey(), fis, null);
			} finally {
				fis.close();
			}
			notifyProgress(progressListener, 1, 2);
			
			item = new VaultItem(app, null, decrypted);
			item.lookupKey = itemKey;
			// copied mirrors isItemLoadable, so a descriptor whose .avw is absent or whose key is
			// pending removal loads with copied false.
			item.copied = isItemLoadable(item);
			notifyProgress(progressListener, 2, 2);
		}

		return item;
	}

	public boolean isItemLoadable(VaultItem item) {
		if (item.lookupKey == null || (!(new File(itemsDirPath + "/" + item.lookupKey + ".avw").exists())) ||
			isPendingRemoval(item) ) {
			
			return false;
		}
		
		return true;

	}
	
	public boolean isPendingRemoval(VaultItem item) {
		return pendingRemovals.contains(item.lookupKey);
	}

	/**
	 * Decrypts the .avw of a descriptor already loaded, forwarding decryption progress through
	 * notifyProgress, then builds the typed item from the descriptor and the content bytes. A null
	 * key returns null; a missing file makes the stream constructor throw FileNotFoundException.
	 */
	public VaultItem loadItemData(VaultItem bareItem, final ProgressListener2 listener) throws DescriptorFormatException,
			IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {

		VaultItem item = null;
		if (bareItem.lookupKey == null) {
			return null;
		}

		FileInputStream fis = new FileInputStream(itemsDirPath + "/" + bareItem.lookupKey + ".avw");
		byte[] decrypted;
		try {
			decrypted = AesCrypto.decryptFromStream(getAesKey(), fis, new ProgressListener2() {

				@Override
				public void onProgress(long current, long total) {
					notifyProgress(listener, current, total);
				}
			});
		} finally {
			fis.close();
		}
		
		try{
			// An unlisted data type, or any exception inside a typed constructor, is logged and
			// yields null rather than an exception.
			switch (bareItem.dataType) {
				case CREDITCARD:
					item = new CreditCardItem(app, bareItem, decrypted);
					break;
				case PICTURE:
					item = new PictureItem(app, bareItem, decrypted);
					break;
				case LOGIN:
					item = new LoginItem(app, bareItem, decrypted);
					break;
				case OTHER:
					item = new OtherItem(app, bareItem, decrypted);
					break;
				case NOTE:
					item = new SecretNote(app, bareItem, decrypted);
					break;
				case ID:
					item = new IdCardItem(app, bareItem, decrypted);
					break;
				default:
					break;
			}
		}
		catch (Exception e) {
			Log.e("Exception", e.toString());
		}
		return item;
	}

	/**
	 * Writes the descriptor from toXmlBytesTouched(true) and, unless touchedOnly, the content from
	 * toXmlBytes; FileOutputStream truncates any old file first. A null key returns null without
	 * writing.
	 */
	public VaultItem saveItem(VaultItem item, boolean touchedOnly, ProgressListener2 listener) throws IOException,
			InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ParserConfigurationException,
			TransformerException {

		if (item.lookupKey == null) {
			return null;
		}

		FileOutputStream fos = new FileOutputStream(itemsDirPath + "/" + item.lookupKey + ".avp");
		try {
			AesCrypto.encryptToStream(getAesKey(), item.toXmlBytesTouched(true), fos, new ProgressListener2() {

				@Override
				public void onProgress(long current, long total) {
					// Progress is split one to nine: the descriptor stage fills the first tenth,
					// reporting current out of total*10.
					notifyProgress(listener, current, total * 10);
				}
			});
		} finally {
			fos.close();
		}

		if (!touchedOnly) {
			fos = new FileOutputStream(itemsDirPath + "/" + item.lookupKey + ".avw");
			try {
				AesCrypto.encryptToStream(getAesKey(), item.toXmlBytes(), fos, new ProgressListener2() {

					@Override
					public void onProgress(long current, long total) {
						// The content stage maps into the remaining nine tenths: with total 100
						// and current 50, (450 + 100) / 1000 gives 55%, and current 100 gives
						// 1000/1000. With touchedOnly the bar stops at one tenth.
						notifyProgress(listener, current * 9 + total, total * 10);
					}
				});
			} finally {
				fos.close();
			}
		}
		System.gc();
		return item;
	}

	/**
	 * Turns an item into a tombstone: the .avw is removed, then the descriptor is rewritten with
	 * deleted set, which loadAllItems hides and sync propagates.
	 */
	public void deleteItemContent(VaultItem item, final ProgressListener2 listener) throws Exception {

		notifyProgress(listener, 0, 2);

		if (item.lookupKey == null) {
			notifyProgress(listener, 2, 2);
			return;
		}

		File avw = new File(itemsDirPath + "/" + item.lookupKey + ".avw");
		// If the content cannot be deleted the method throws before the deleted flag is set or
		// saved, so the item object stays unchanged.
		if(!avw.delete()) {
			throw new Exception("Failed to delete " + item.lookupKey + ".avw");
		}

		notifyProgress(listener, 1, 2);

		item.deleted = true;
		// touchedOnly rewrites just the .avp; passing null suppresses saveItem's own progress
		// reports.
		saveItem(item, true, null);

		notifyProgress(listener, 2, 2);

	}

	/**
	 * Renames the descriptor, then the content, to newName in the items directory; newName is used
	 * as a file base name exactly as given.
	 */
	public VaultItem renameItem(VaultItem item, String newName, final ProgressListener2 listener) throws Exception {

		notifyProgress(listener, 0, 2);

		if (item.lookupKey == null) {
			notifyProgress(listener, 2, 2);
			return null;
		}

		File avp_new = new File(itemsDirPath + "/" + newName + ".avp");
		File avp_old = new File(itemsDirPath + "/" + item.lookupKey + ".avp");
		if(!avp_old.renameTo(avp_new)) {
			throw new Exception("Failed to rename " + item.lookupKey + ".avp");
		}

		notifyProgress(listener, 1, 2);

		File avw_new = new File(itemsDirPath + "/" + newName + ".avw");
		File avw_old = new File(itemsDirPath + "/" + item.lookupKey + ".avw");
		if(!avw_old.renameTo(avw_new)) {
			throw new Exception("Failed to rename " + item.lookupKey + ".avw");
		}
		
		notifyProgress(listener, 2, 2);
		
		// The key changes only after both renames succeed; a failure on the .avw throws with the
		// .avp already under the new name.
		item.lookupKey = newName;

		return item;
	}
	
	private void notifyProgress(final ProgressListener2 listener, 
			final long current, final long total) {
		// Posts to the main looper so listeners run on the UI thread whichever thread calls; a
		// null listener makes the call do nothing. Posts are queued, so a listener may receive a
		// value after the caller has moved on.
		if(listener != null) {
			new Handler(app.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onProgress(current, total);
				}
			});
		}
	}

	/**
	 * Progress counters shared by sync, its downloads and item tasks; each phase resets them, and
	 * worker tasks increment syncDone under the controller's monitor.
	 */
	int syncDone;
	int syncTotal;
	/**
	 * Errors collected from worker threads, in a Vector so concurrent tasks can append; sync
	 * throws with the last one when the list is not empty.
	 */
	Vector<Exception> syncErrors;

	/**
	 * Runs one full two-way sync on the calling thread and blocks until every task has ended. A
	 * missing network throws before the listener hears anything.
	 */
	public void sync(final SyncListener listener) throws IOException, InterruptedException {
		
		ConnectivityManager conMgr = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork == null || ! activeNetwork.isAvailable()) {
			Log.e("Network", "down");
			throw new IOException("Network unavailable. Unable to synchronize");
		}
		
		// A fresh list per run, so errors from an earlier sync do not abort this one.
		syncErrors = new Vector<Exception>();
		
		listener.onSyncStarted();

		// Add cloud type to event value
		CloudType cloudType = getCloudServiceType();
		String eventName = cloudType.toString().toUpperCase();
		app.getAnalyticsTracker().trackEvent(R.string.GA_ACTION_E_CLOUDSYNCLAUNCH, eventName, null);
		
		// Identify cloud service
		if (DropboxCloudService.getInstance(app).isAuthenticated()) {
			// Dropbox takes precedence over Google Drive; if neither is signed in, cloudService
			// keeps whatever value it had.
			cloudService = DropboxCloudService.getInstance(app);
		} else if (GoogleDriveService.getInstance(app).isSignedIn()) {
			cloudService = GoogleDriveService.getInstance(app);
		}

		// Create folder for sync (if necessary)
		cloudService.setServiceDirectory("avgvault_" + getAvgLogin());

		// list files inside a AVG folder
		List<FileItem> cloudFiles = cloudService.listItems("");

		// Entries are bucketed by base name and extension; when a name repeats, only the entry
		// with the later modified time is kept, and any other extension makes the file an orphan.
		HashMap<String, FileItem> cloudAvp = new HashMap<String, FileItem>(); 
		HashMap<String, FileItem> cloudAvw = new HashMap<String, FileItem>(); 

		Set<FileItem> orphanFiles = new HashSet<FileItem>();

		for (FileItem file : cloudFiles) {
			
			String baseName = file.getBaseName();
			String ext = "." + file.getExtension();

			if (ext.equals(".avp")) {
				if(!cloudAvp.containsKey(baseName)) {
					cloudAvp.put(baseName, file);
				} else if(cloudAvp.get(baseName).modified.compareTo(file.modified) < 0){
					cloudAvp.put(baseName, file);
				}

			} else if (ext.equals(".avw")) {
				if(!cloudAvw.containsKey(baseName)) {
					cloudAvw.put(baseName, file);
				} else if(cloudAvw.get(baseName).modified.compareTo(file.modified) < 0) {
					cloudAvw.put(baseName, file);
				}

			} else {
				orphanFiles.add(file);
			}
		}

		// avp files without avw pairs stay: a lone avp is the tombstone of an item deleted elsewhere

		// Ignore avw files without avp pairs
		for (Iterator<String> it = cloudAvw.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			if(!cloudAvp.containsKey(key)) {
				orphanFiles.add(cloudAvw.get(key));
				it.remove();
			}
		}
		
		// download all ".avp" files from AVG dir
		List<FileItem> cloudAvpTemp = downloadAvpFiles(Lists.newArrayList(cloudAvp.values()), listener);
		
		// Any failed descriptor download aborts the whole sync before local files are touched,
		// rethrowing the last error as the cause.
		if(!syncErrors.isEmpty()) {
			throw new IOException("Errors while downloading AVP files from cloud. Unable to synchronize.", syncErrors.lastElement());
		}

		// list local items files
		List<FileItem> localFiles = VaultFiles.listFiles(itemsDirPath);
		
		syncDone = 0;
		// This phase counts parsing, one tick per file handed to loadItemsFromFiles, .avw files
		// included: 6 local files plus 3 downloaded descriptors gives 9 ticks.
		syncTotal = localFiles.size() + cloudAvpTemp.size();
		listener.onTotalChanged(syncDone, syncTotal);

		// parse local items
		HashMap<VaultItem, Pair<FileItem, FileItem>> localVaultItems = new HashMap<VaultItem, Pair<FileItem, FileItem>>();
		// For local items both entries of each pair are files in the items directory.
		List<VaultItem> localItems = loadItemsFromFiles(localFiles, localVaultItems, listener);

		// parse cloud items
		HashMap<VaultItem, Pair<FileItem, FileItem>> cloudVaultItems = new HashMap<VaultItem, Pair<FileItem, FileItem>>();
		List<FileItem> filesToLoadItemsFrom = new ArrayList<FileItem>();

		filesToLoadItemsFrom.addAll(cloudAvpTemp);
		// Cloud .avw entries are only listed, not downloaded, so loadItemsFromFiles pairs each
		// temporary descriptor with its cloud content entry by base name.
		filesToLoadItemsFrom.addAll(cloudAvw.values());

		List<VaultItem> cloudItems = loadItemsFromFiles(filesToLoadItemsFrom, cloudVaultItems, listener);
		// the pairs name the cloud entries, not the temporary copies of the descriptors
		for (Map.Entry<VaultItem, Pair<FileItem, FileItem>> e : cloudVaultItems.entrySet()) {
			e.setValue(Pair.create(cloudAvp.get(e.getKey().lookupKey), e.getValue().second));
		}

		// calculate total count of operations to perform
		syncDone = 0;
		// The second phase counts classification, one tick per cloud item and per local-only item.
		syncTotal = localItems.size() + cloudItems.size();
		listener.onCountChanged(syncDone, syncTotal);

		// prepare operations
		List<VaultItem> addToCloud = new ArrayList<VaultItem>();

		List<EntryPair> addToVault = new ArrayList<EntryPair>();
		List<EntryPair> replaceAtVault = new ArrayList<EntryPair>();
		List<EntryPair> replaceAtCloud = new ArrayList<EntryPair>();

		List<VaultItem> executeLast = new ArrayList<VaultItem>();

		// Items are matched with VaultItem.equals, and a missing modification date counts as 0.
		// Newer local: a tombstone goes to executeLast, anything else to replaceAtCloud. Newer
		// cloud: replaceAtVault. Equal dates: nothing. Cloud-only items go to addToVault;
		// local-only ones below go to executeLast if deleted, otherwise to addToCloud.
		for (VaultItem cloudItem : cloudItems) {
			if (localItems.contains(cloudItem)) {
				long cloudMdf = cloudItem.modificationDate == null ? 0 : cloudItem.modificationDate.getTime();
				VaultItem localItem = null;
				boolean contains = false;
				for (VaultItem item : localItems) {
					localItem = item;
					if (cloudItem.equals(item)) {
						if (contains = true)
							break;
					}
				}
				if (contains) {
					// exists on both sides
					long localMdf = localItem.modificationDate == null ? 0 : localItem.modificationDate.getTime();
					if (localMdf > cloudMdf) {
						// local version is newer
						if (localItem.deleted)
							executeLast.add(localItem);
						else
							replaceAtCloud.add(new EntryPair(cloudItem, localItem));
					} else if (localMdf < cloudMdf)
						// cloud version is newer
						replaceAtVault.add(new EntryPair(cloudItem, localItem));
				}
			} else {
				// only on cloud
				addToVault.add(new EntryPair(cloudItem, null));
			}
			listener.onCountChanged(++syncDone, syncTotal);
		}

		// A local-only tombstone still gets a delete task, which uploads its descriptor before
		// removing the local files.
		for (VaultItem localItem : localItems) {
			if (!cloudItems.contains(localItem)) {
				// only on phone
				if (localItem.deleted)
					executeLast.add(localItem);
				else
					addToCloud.add(localItem);
				listener.onCountChanged(++syncDone, syncTotal);
			}
		}
		
		/* 
		 * DELETE orphan files (files without a matching pair)
		 */
		for (FileItem orphanFile : orphanFiles) {
			// An orphan is read from a downloaded copy; one that is no item descriptor is only
			// logged and left in place.
			try {
				// Adding the copy to cloudAvpTemp lets the temp cleanup after the tasks remove it
				// as well.
				FileItem copy = cloudService.downloadItem(orphanFile, tempDirPath, null);
				cloudAvpTemp.add(copy);
				loadItemFromFile(copy);
				cloudService.deleteItem(orphanFile, null);
			} catch (Exception e) {
				Log.w("VAULT SYNC", e.getMessage(), e);
			}
		}
		

		syncDone = 0;
		syncTotal = addToCloud.size() + addToVault.size() + replaceAtVault.size() + replaceAtCloud.size()
				+ executeLast.size();

		// Deletes are queued first, but runAll runs three tasks at a time, so list order sets only
		// start order, not completion order.
		List<Runnable> operations = new ArrayList<Runnable>();

		// prepare deleting operations
		for (VaultItem item : executeLast)
			operations.add(createDeleteTask(item, cloudVaultItems, listener));

		// prepare upload operations
		for (VaultItem item : addToCloud)
			operations.add(createUploadTask(item, listener));

		// prepare download and replace operations
		for (EntryPair pair : addToVault)
			if (pair.first != null)
				operations.add(createUpdateTask(pair.first, cloudVaultItems, listener));

		for (EntryPair pair : replaceAtVault)
			if (pair.first != null)
				operations.add(createConflictTask(pair, cloudVaultItems, listener));

		for (EntryPair pair : replaceAtCloud)
			if (pair.second != null) {
				operations.add(createUploadPairTask(pair, cloudVaultItems, listener));
			}

		// run operations for upload, download, and replace items.
		syncDone = 0;
		syncTotal = operations.size();
		// Blocks until every task has ended; task failures land in syncErrors instead of stopping
		// the other tasks.
		runAll(operations);

		// delete local files that has been downloaded
		for (FileItem item : cloudAvpTemp) {
			// Temp descriptors already moved into the items directory by update or conflict tasks
			// are gone from here, and delete just returns false for them.
			item.toFile().delete();
		}

		// remove unpaired avp and avw files
		// Local files without a partner are removed after sync, including any left behind by a
		// failed rename.
		if (removeOrphanFiles(itemsDirPath)) {
			throw new IOException("Errors some items don't have content or descriptor files");
		}

		// The success event is tracked even when task errors are thrown right after.
		app.getAnalyticsTracker().trackEvent(R.string.GA_ACTION_E_CLOUDSYNCOK,
				getCloudServiceType().toString().toUpperCase(), null);
		
		if(!syncErrors.isEmpty()) {
			throw new IOException("Errors while synchronizwing AVW content files from cloud.", syncErrors.lastElement());
		}
		// Reached only when no task reported an error.
		listener.onSyncFinished();
	}

	/**
	 * Runs the same pairing cleanup that sync performs at its end.
	 */
	public boolean cleanItems() {
		return removeOrphanFiles(itemsDirPath);
	}
	
	/**
	 * Pairs each .avp with one .avw of the same base name, removing matched .avw entries from the
	 * working list; unmatched descriptors are deleted inside the loop and the remaining .avw
	 * entries after it. A lone descriptor, the form deleteItemContent leaves a tombstone in, is
	 * deleted here too.
	 */
	private boolean removeOrphanFiles(String path) {
		List<FileItem> localAVP = VaultFiles.listAvpFiles(path);
		List<FileItem> localAVW = VaultFiles.listAvwFiles(path);

		for (FileItem fileAVP : localAVP) {
			boolean successfulPair = false;
			String basenameAVP = fileAVP.getBaseName();

			for (Iterator<FileItem> ita = localAVW.iterator(); ita.hasNext();) {
				FileItem fileAVW = ita.next();
				if (fileAVW.getBaseName().equals(basenameAVP)) {
					ita.remove();
					successfulPair = true;
					break;
				}
			}

			if (!successfulPair) {
				VaultFiles.deleteFile(fileAVP);
			}

		}
		for (FileItem fileAVW : localAVW) {
			VaultFiles.deleteFile(fileAVW);
		}

		return false;
	}
	
	private void runAll(List<Runnable> tasks) throws InterruptedException {

		// Three low-priority worker threads; invokeAll blocks until every callable has finished,
		// and an exception a task does not catch stays inside its Future, which is never read, so
		// it does not reach sync.
		ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setPriority(Thread.MIN_PRIORITY);
				return t;
			}
		});

		Collection<Callable<Object>> procs = new ArrayList<Callable<Object>>();

		for (final Runnable task : tasks) {
			// Runnables are wrapped as callables returning null because invokeAll accepts only
			// Callable.
			Callable<Object> runnable = new Callable<Object>() {

				@Override
				public Object call() {
					task.run();
					return null;
				}
			};

			procs.add(runnable);
		}

		// invokeAll waits for every task; the executor is then shut down so its threads end.
		try {
			executor.invokeAll(procs);
		} finally {
			executor.shutdown();
		}
	}

	/**
	 * Download all ".avp" files from cloud into the temporary directory.
	 * 
	 * @param cloudItems cloud files to download; only ".avp" files are downloaded
	 * @param listener sync progress listener
	 * @return the downloaded files
	 * @throws InterruptedException
	 */
	private List<FileItem> downloadAvpFiles(final List<FileItem> cloudItems, final SyncListener listener) throws InterruptedException {
		// A Vector because up to three downloads append concurrently.
		final List<FileItem> ret = new Vector<FileItem>();
		List<Runnable> operations = new ArrayList<Runnable>();

		for (final FileItem cloudItem : cloudItems) {
			// The extension is the last four characters, so only names ending exactly in ".avp"
			// are downloaded.
			String extension = cloudItem.name.substring(cloudItem.name.length() - 4);

			if (TextUtils.equals(extension, ".avp")) {
				operations.add(new Runnable() {

					@Override
					public void run() {
						try {
							FileItem f = cloudService.downloadItem(cloudItem, tempDirPath, null);
							ret.add(f);
							// Counter updates share the monitor used by notifyAdded and
							// notifyRemoved.
							synchronized (WalletController.this) {
								listener.onProgress(++syncDone, syncTotal);
							}
						} catch (IOException e) {
							Log.w(logTag, "File " + cloudItem + " can't be downloaded", e);
							e.printStackTrace();
							// Failures are collected instead of thrown; sync checks the list after
							// this method returns.
							syncErrors.add(e);
						}
					}
				});
			}
		}

		// This phase counts downloads, reporting 0 of N before the pool starts.
		syncDone = 0;
		syncTotal = operations.size();
		listener.onProgress(syncDone, syncTotal);
		runAll(operations);
		return ret;
	}

	/**
	 * Synchronized so concurrent tasks increment syncDone one at a time.
	 */
	private synchronized void notifyAdded(VaultItem item, SyncListener listener) {
		if(listener != null) {
			listener.onEntryAdded(item, ++syncDone, syncTotal);
		}
	}

	private synchronized void notifyRemoved(VaultItem item, SyncListener listener) {
		if(listener != null) {
			listener.onEntryRemoved(item, ++syncDone, syncTotal);
		}
	}

	/**
	 * Fetches a cloud-only item: the cloud .avw is downloaded into the temp directory beside the
	 * descriptor already fetched there, then both are moved into the items directory. When the
	 * cloud has no .avw, as with a tombstone, nothing happens locally. On an I/O failure or a
	 * missing map entry both local files under the key are deleted, so no half pair remains.
	 */
	private Runnable createUpdateTask(final VaultItem item, final HashMap<VaultItem, Pair<FileItem, FileItem>> cloudMap,
			final SyncListener listener) {

		return new Runnable() {

			@Override
			public void run() {
				Pair<FileItem, FileItem> files = cloudMap.get(item);

				String avw = item.lookupKey + ".avw";
				String avp = item.lookupKey + ".avp";
				
				try {
					if (files.second != null) {
						// Download task
						cloudService.downloadItem(files.second, tempDirPath, null);
						
						// Clearing the pending-removal mark lets isItemLoadable accept the item
						// once its files arrive.
						pendingRemovals.remove(item.lookupKey);
						notifyRemoved(item, listener);
						
						// Each move is a rename from temp into the items directory; a failed move
						// records an error and removes the files already placed under the key.
						if(!new File(tempDirPath + "/" + avw).renameTo(new File(itemsDirPath + "/" + avw))) {
							Log.e("VAULT SYNC", "AVW Failed to rename " + avw);
							syncErrors.add(new Exception("Failed to rename " + avw));
							new File(itemsDirPath + "/" + avw).delete();
						}
						
						if(!new File(tempDirPath + "/" + avp).renameTo(new File(itemsDirPath + "/" + avp))) {
							Log.e("VAULT SYNC", "AVP Failed to rename " + avp);
							syncErrors.add(new Exception("Failed to rename " + avp));
							new File(itemsDirPath + "/" + avw).delete();
							new File(itemsDirPath + "/" + avp).delete();
						}

					}
					
				} catch (IOException e) {
					Log.w(logTag, "Error while updating item " + item, e);
					e.printStackTrace();
					syncErrors.add(e);
					
					new File(itemsDirPath + "/" + item.lookupKey + ".avp").delete();
					new File(itemsDirPath + "/" + item.lookupKey + ".avw").delete();
					
				} catch (NullPointerException e) {
					Log.w(logTag, "Error while updating item " + item, e);
					e.printStackTrace();
					syncErrors.add(e);
					
					new File(itemsDirPath + "/" + item.lookupKey + ".avp").delete();
					new File(itemsDirPath + "/" + item.lookupKey + ".avw").delete();
				}
			}
		};
	}

	/**
	 * Replaces a local item with its newer cloud version. notifyAdded runs while the task list is
	 * built, notifyRemoved after the download. The cloud files are fetched and moved in as in
	 * createUpdateTask, except that failed moves only record errors and leave existing files
	 * alone.
	 */
	private Runnable createConflictTask(final EntryPair pair, final HashMap<VaultItem, Pair<FileItem, FileItem>> cloudMap,
			final SyncListener listener) {
		final VaultItem cloudItem = pair.first;
		final VaultItem localItem = pair.second;

		notifyAdded(cloudItem, listener);
		return new Runnable() {

			@Override
			public void run() {
				Pair<FileItem, FileItem> files = cloudMap.get(pair.first);

				String avw = cloudItem.lookupKey + ".avw";
				String avp = cloudItem.lookupKey + ".avp";
				
				try {
					if (files.second != null) {
						// Download task
						cloudService.downloadItem(files.second, tempDirPath, null);
						
						pendingRemovals.remove(cloudItem.lookupKey);
						notifyRemoved(cloudItem, listener);
						
						if(!new File(tempDirPath + "/" + avw).renameTo(new File(itemsDirPath + "/" + avw))) {
							Log.e("VAULT SYNC", "AVW Failed to rename " + avw);
							syncErrors.add(new Exception("Failed to rename " + avw));
						}
						
						if(!new File(tempDirPath + "/" + avp).renameTo(new File(itemsDirPath + "/" + avp))) {
							Log.e("VAULT SYNC", "AVP Failed to rename " + avp);
							syncErrors.add(new Exception("Failed to rename " + avp));
						}
						
						// The local pair is removed only when it has a key other than the cloud key.
						if (localItem == null || localItem.lookupKey == null || localItem.lookupKey.equals(cloudItem.lookupKey)) {
							// don't do anything
						} else {
							// delete conflict pair
							new File(itemsDirPath + "/" + localItem.lookupKey + ".avw").delete();
							new File(itemsDirPath + "/" + localItem.lookupKey + ".avp").delete();
						}

					} else if (cloudItem.deleted) {
						// the cloud holds the tombstone of an item deleted elsewhere
						new File(itemsDirPath + "/" + localItem.lookupKey + ".avw").delete();
						new File(itemsDirPath + "/" + localItem.lookupKey + ".avp").delete();
					}
					
				} catch (IOException e) {
					Log.w(logTag, "Error while updating item " + cloudItem, e);
					e.printStackTrace();
					syncErrors.add(e);
					
				} catch (NullPointerException e) {
					e.printStackTrace();
					Log.w(logTag, "Error while updating item " + cloudItem, e);
					syncErrors.add(e);
				}
			}

		};
	}

	/**
	 * Pushes a local-only item to the cloud folder root. notifyAdded fires while the task list is
	 * built and notifyRemoved when the task starts, before the upload itself.
	 */
	private Runnable createUploadTask(final VaultItem item, final SyncListener listener) {
		notifyAdded(item, listener);
		return new Runnable() {

			@Override
			public void run() {
				try {
					notifyRemoved(item, listener);
					FileItem out_avw = new FileItem(itemsDirPath + "/" + item.lookupKey + ".avw");
					FileItem out_avp = new FileItem(itemsDirPath + "/" + item.lookupKey + ".avp");

					// Content goes before the descriptor, so an interrupted upload leaves an .avw
					// without .avp, which the next sync sets aside as an orphan.
					cloudService.createItem(out_avw, "/", null);
					cloudService.createItem(out_avp, "/", null);

				} catch (IOException e) {
					Log.w(logTag, "Error while uploading item " + item, e);
					e.printStackTrace();
					syncErrors.add(e);
					
				} catch (NullPointerException e) {
					Log.w(logTag, "Error while uploading item " + item, e);
					e.printStackTrace();
					syncErrors.add(e);
				}
			}
		};
	}

	/**
	 * Overwrites the cloud copy with a newer local item. The map is looked up by the cloud item,
	 * whose pair holds the original cloud entries.
	 */
	private Runnable createUploadPairTask(final EntryPair pair,
			final HashMap<VaultItem, Pair<FileItem, FileItem>> cloudMap, final SyncListener listener) {
		final VaultItem item = pair.second;
		notifyAdded(item, listener);
		return new Runnable() {

			@Override
			public void run() {
				try {
					Pair<FileItem, FileItem> files = cloudMap.get(pair.first);

					notifyRemoved(item, listener);
					FileItem out_avw = new FileItem(itemsDirPath + "/" + item.lookupKey + ".avw");
					FileItem out_avp = new FileItem(itemsDirPath + "/" + item.lookupKey + ".avp");

					cloudService.createItem(out_avw, "/", null);
					cloudService.createItem(out_avp, "/", null);

					// After the local pair is pushed, the old cloud pair is deleted unless the upload
					// overwrote it under the same key.
					if (!item.lookupKey.equals(pair.first.lookupKey)) {
						cloudService.deleteItem(files.first, null);
						if (files.second != null) {
							cloudService.deleteItem(files.second, null);
						}
					}

				} catch (IOException e) {
					Log.w(logTag, "Error while uploading item " + item, e);
					e.printStackTrace();
					syncErrors.add(e);
					
				} catch (NullPointerException e) {
					Log.w(logTag, "Error while uploading item " + item, e);
					e.printStackTrace();
					syncErrors.add(e);
				}
			}

		};
	}

	/**
	 * Propagates a local tombstone by uploading its descriptor and removing the old cloud entries.
	 * The local files are deleted after the cloud step even when that step threw.
	 */
	private Runnable createDeleteTask(final VaultItem item, final HashMap<VaultItem, Pair<FileItem, FileItem>> cloudMap, final SyncListener listener) {
		return new Runnable() {

			@Override
			public void run() {
				try {
					notifyRemoved(item, listener);
					
					// The cloud lookup uses the item as key; local-only items have no entry here,
					// so files is null.
					Pair<FileItem, FileItem> files = cloudMap.get(item);
					// The tombstone takes the place of the cloud descriptor, so that other
					// installations drop the item too.
					cloudService.createItem(new FileItem(itemsDirPath + "/" + item.lookupKey + ".avp"), "/", null);
					// The old cloud descriptor is removed only when its name differs from the
					// uploaded one, since an upload under the same name already replaced it.
					if (files != null && !files.first.name.equals(item.lookupKey + ".avp")) {
						cloudService.deleteItem(files.first, null);
					}
					if (files != null && files.second != null) {
						cloudService.deleteItem(files.second, null);
					}
				} catch (IOException e) {
					Log.w(logTag, "Error while deleting item " + item, e);
					e.printStackTrace();
					syncErrors.add(e);
				}

				File avpFile = new File(itemsDirPath + "/" + item.lookupKey + ".avp");
				if(!avpFile.delete()) {
					Log.w("VAULT", "Failed to delete " + item.lookupKey + ".avp (" + item.name + ")");
				}

				File avwFile = new File(itemsDirPath + "/" + item.lookupKey + ".avw");
				if(!avwFile.delete()) {
					Log.w("VAULT", "Failed to delete " + item.lookupKey + ".avw (" + item.name + ")");
				}
				
			}

		};
	}

	/**
	 * Decrypts every .avp in the list and pairs it with the .avw of the same base name from the
	 * same list, or null, writing the pair into out keyed by the item. The partner search scans
	 * the whole list for each descriptor. Invalid descriptors are logged and left out; every file,
	 * .avw included, advances the total counter once.
	 */
	private List<VaultItem> loadItemsFromFiles(List<FileItem> allFiles, HashMap<VaultItem, Pair<FileItem, FileItem>> out,
			SyncListener listener)  {

		List<VaultItem> ret = new ArrayList<VaultItem>();

		for (FileItem avp : allFiles) {
			if (!avp.name.endsWith(".avp")) {
				// ignore cause we don't have data
			} else {
				try {
					VaultItem metaItem = loadItemFromFile(avp);
					ret.add(metaItem);

					FileItem avw = null;
					for (FileItem f : allFiles) {
						if (f.name.endsWith(".avw") && f.getBaseName().equals(avp.getBaseName())) {
							avw = f;
							break;
						}
					}

					// The map is keyed by VaultItem, so for two descriptors that compare equal
					// only the later pair remains.
					out.put(metaItem, Pair.create(avp, avw));
				} catch (Exception e) {
					// file is invalid
					Log.w(logTag, "invalid avp file " + avp, e);
				}
			}

			listener.onTotalChanged(++syncDone, syncTotal);
		}

		return ret;
	}

	/**
	 * Decrypts a descriptor with the current AES key and sets lookupKey from the file's base name,
	 * not from anything inside the XML.
	 */
	private VaultItem loadItemFromFile(FileItem file) throws DescriptorFormatException,
	IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
	NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, ParserConfigurationException,
	SAXException {

		VaultItem metaItem;

		FileInputStream fis = new FileInputStream(file.toFile());
		byte[] decrypted;
		try {
			decrypted = AesCrypto.decryptFromStream(getAesKey(), fis, null);
		} finally {
			fis.close();
		}

		metaItem = new VaultItem(app, null, decrypted);
		metaItem.lookupKey = file.getBaseName();

		// Explicitly trigger garbage collection after decryption
		System.gc();
		return metaItem;
	}

	/**
	 * @return true if a key to the encryption key is stored.
	 */
	public boolean isAesKeyPresent() {
		// The key counts as present until the "aeskeyremoved" entry is written; only the entry's
		// existence is checked, not its value.
		return !prefs.containsKey("aeskeyremoved");
	}

	/**
	 * Retrieve the AES key stored in the KeyStore.
	 * 
	 * @return an AES-key used to encrypt the actual vault items, or null if it was marked as removed
	 * @throws KeyStoreException
	 */
	public byte[] getAesKey() throws KeyStoreException {
		if (!isAesKeyPresent()) {
			return null;
		}

		if (keyStore != null)
			return keyStore.getMasterKey();
		throw new KeyStoreException("KeyStore not defined");
	}

	/**
	 * Backup an AES-key to the AVG account.
	 * 
	 * WARNING, generates new AES key.
	 * 
	 * @param context the context
	 * @param sessionId session id of the signed-in AVG account
	 * @return the new AES key, or null on failure
	 * @throws KeyStoreException 
	 */
	public byte[] exportAesKey(Context context, String sessionId) throws KeyStoreException {
		if (keyStore == null) {
			throw new KeyStoreException("KeyStore not defined");
		}

		try {
			// A fresh master key replaces the current one and is saved to the key file before the
			// upload; the removed mark is cleared only after both steps succeed, and any failure
			// returns null.
			keyStore.generateMasterKey();
			keyStore.saveKeyFile();

			// Base64.DEFAULT wraps lines and appends a newline; a 32-byte key becomes 44
			// characters plus that newline, and importAesKey decodes with the same flag.
			String masterKeyBase64 = Base64.encodeToString(keyStore.getMasterKey(), Base64.DEFAULT);
			AvgAccountClient.updateAccount(context, sessionId, masterKeyBase64);

		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		} catch (DescriptorFormatException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		prefs.edit().remove("aeskeyremoved").commit();
		return keyStore.getMasterKey();
	}

	/**
	 * Import the AES key from the AVG account backup into the KeyStore.
	 * 
	 * @param context the context
	 * @param sessionId session id of the signed-in AVG account
	 * @return the imported AES key
	 * @throws KeyStoreException 
	 */
	public byte[] importAesKey(Context context, String sessionId) 
			throws DescriptorFormatException, ServerException, IOException, KeyStoreException {
		String keyBase64 = AvgAccountClient.fetchToken(context, sessionId);
		byte[] newKey = Base64.decode(keyBase64, Base64.DEFAULT);

		// Exactly 32 bytes, a 256-bit key, is accepted; a longer value is rejected as well. 44
		// Base64 characters decode to 32 bytes.
		if (newKey.length != 32) {
			throw new KeyStoreException("AES key to short. AES key must be 32 bytes length");
		}

		if (keyStore != null) {
			// The imported key replaces the master key in the open store and is persisted before
			// the removed mark is cleared.
			keyStore.setMasterKey(newKey);
			keyStore.saveKeyFile();

			prefs.edit().remove("aeskeyremoved").commit();
			return newKey;
		}
		throw new KeyStoreException("KeyStore not defined");
	}

	/**
	 * Mark the AES key as removed, so that it has to be imported again.
	 * 
	 * Use {@link #importAesKey(Context, String)} to reimport it.
	 */
	public void markAesKeyRemoved() {
		prefs.edit().putBoolean("aeskeyremoved", true).commit();
	}

	/**
	 * Removes the key file and drops the open store, so keyStoreExists and isKeyStoreReady both
	 * turn false.
	 */
	public void deleteKeyStore() {
		app.deleteFile("Key_Store");
		keyStore = null;
	}

	public MasterKeyStore getKeyStore() {
		return keyStore;
	}

	public int getFailedUnlocks() {
		return prefs.getInt("FAILED_UNLOCKS", 0);
	}

	public void setFailedUnlocks(int unlocks) {
		prefs.edit().putInt("FAILED_UNLOCKS", unlocks).commit();
	}

	public boolean hasNewBreachAttempts() {
		return prefs.getBoolean("NEW_BREACH_ATTEMPTS", false);
	}

	public void setNewBreachAttempts(boolean b) {
		prefs.edit().putBoolean("NEW_BREACH_ATTEMPTS", b).commit();
	}

	/**
	 * @return true if any break in records exist.
	 */
	public boolean hasBreakInRecords() {
		// Counts every file in the directory, pictures included.
		return new File(breaksDirPath).listFiles().length > 0;
	}

	/**
	 * @return the date of the last break in detection.
	 */
	public Date getLastBreakInDate() {
		if(!hasBreakInRecords()) {
			return null;
		}
		// Only non-.jpg files are considered, so the date is the newest modification time among
		// the location records.
		long lastBreakIn = 0;
		for(File file : new File(breaksDirPath).listFiles()) {
			if (!file.getName().contains(".jpg")) {
				lastBreakIn = Math.max(lastBreakIn, file.lastModified());
			}
		}
		return new Date(lastBreakIn);
	}

	public List<BreachAttempt> loadBreakInRecords() throws IOException {

		List<BreachAttempt> ret = new ArrayList<BreachAttempt>();

		for (File file : new File(breaksDirPath).listFiles()) {
			if (!file.getName().contains(".jpg")) {
				BreachAttempt attempt = new BreachAttempt();
				attempt.date = new Date(file.lastModified());

				// At most 1024 bytes are read.
				byte[] location = new byte[1024];
				FileInputStream fis = new FileInputStream(file);

				try {
					// A single read fills at most 1024 bytes; an empty file returns -1, clamped to
					// 0, so the location becomes an empty string. Bytes decode with the platform
					// default charset, as getBytes() in saveBreakInRecord encodes them.
					attempt.location = new String(location, 0, Math.max(fis.read(location), 0));
				} finally {
					fis.close();
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize 2 decodes the picture at half width and height, a quarter of the
				// pixels: a 1600x1200 photo becomes 800x600.
				options.inSampleSize = 2;

				attempt.picture = new File(breaksDirPath + "/" + file.getName().replace(".txt", ".jpg")).exists() ? BitmapFactory
						.decodeFile(breaksDirPath + "/" + file.getName().replace(".txt", ".jpg"), options) : null;
				ret.add(attempt);
			}

		}

		// Negating the date comparison sorts the newest attempt first.
		Collections.sort(ret, new Comparator() {

			@Override
			public int compare(Object lhs, Object rhs) {
				return -((BreachAttempt) lhs).date.compareTo(((BreachAttempt) rhs).date);
			}

		});

		return ret;
	}

	public void saveBreakInRecord(BreachAttempt attempt) throws IOException {
		// The base name comes from the attempt time to the second, so two attempts in the same
		// second share files and the later one overwrites the earlier.
		SimpleDateFormat sdf = new SimpleDateFormat("'breakin_'yyyy_MM_dd'_at_'HH_mm_ss", Locale.getDefault());
		String basename = sdf.format(attempt.date);

		FileOutputStream dataOS = new FileOutputStream(breaksDirPath + "/" + basename + ".txt");
		try {
			if (attempt.location != null) {
				dataOS.write(attempt.location.getBytes());
			}
		} finally {
			dataOS.close();
		}
		
		if(attempt.picture != null) {
			FileOutputStream imageOS = new FileOutputStream(breaksDirPath + "/" + basename + ".jpg");
			try {
				attempt.picture.compress(Bitmap.CompressFormat.JPEG, 80, imageOS);
			} finally {
				imageOS.close();
			}
		}

		// The attempt is handed to BreachUploader before any cloud copy, whatever the sign-in
		// state.
		BreachUploader.uploadAttempt(app, attempt);
		
		// The cloud copy needs both a signed-in cloud service and an AVG login, whose value names
		// the same "avgvault_" folder that sync uses. Upload failures are only logged; the local
		// record stays.
		if (isCloudSignedIn() && isSignedIntoAvg()) {
			
			DropboxCloudService dbxService = DropboxCloudService.getInstance(app);
			GoogleDriveService gDriveService = GoogleDriveService.getInstance(app);
			if (dbxService.isAuthenticated()) {
				cloudService = dbxService;
			} else if (gDriveService.isSignedIn()) {
				cloudService = gDriveService;
			}
			
			try {
				cloudService.setServiceDirectory("avgvault_" + getAvgLogin());
				
				cloudService.createItem(new FileItem(new File(breaksDirPath + "/" + basename + ".txt")), "", null);
				
				if(attempt.picture != null) {
					cloudService.createItem(new FileItem(new File(breaksDirPath + "/" + basename + ".jpg")), "", null);	
				}
			} catch (Exception e) {
				Log.e(logTag, "Problems while uploading break in attempt", e);
			}
		}
	}

	public boolean isEulaAccepted() {
		return prefs.getBoolean("eula_accepted", false);
	}

	public void acceptEula() {
		prefs.edit().putBoolean("eula_accepted", true).commit();
	}

	public boolean isMainFirstTime() {
		// Unset first-time flags read as true, so they stay true until a setter stores false.
		return prefs.getBoolean("MAIN_FIRST_TIME", true);
	}
	
	public void setMainFirstTime(boolean value) {
		prefs.edit().putBoolean("MAIN_FIRST_TIME", value).commit();
	}
	
	public boolean isItemEditFirstTime() {
		return prefs.getBoolean("ITEM_EDIT_FIRST_TIME", true);
	}
	
	public void setItemEditFirstTime(boolean value) {
		prefs.edit().putBoolean("ITEM_EDIT_FIRST_TIME", value).commit();
	}
	
	public boolean isSettingsFirstTime() {
		return prefs.getBoolean("SETTINGS_FIRST_TIME", true);
	}
	
	public void setSettingsFirstTime(boolean value) {
		prefs.edit().putBoolean("SETTINGS_FIRST_TIME", value).commit();
	}
	
	public int getPinInputDisabled() {
		return prefs.getInt("PIN_INPUT_DISABLED", 0);
	}
	
	public void setPinInputDisabled(int value) {
		prefs.edit().putInt("PIN_INPUT_DISABLED", value).commit();
	}
	
	public void setLastActivity(String activity) {
		prefs.edit().putString("LAST_ACTIVITY", activity).commit();
	}
	
	public String getLastActivity() {
		return prefs.getString("LAST_ACTIVITY", null);
	}
	
	public void setChoosePhoto(boolean value) {
		prefs.edit().putBoolean("CHOOSE_PHOTO", value).commit();
	}
	
	public boolean isChoosePhoto() {
		return prefs.getBoolean("CHOOSE_PHOTO", false);
	}

	public void saveImageToGallery(Bitmap bitmap, String filename, String description) {
		File dir = getPhotoDirectory();
		int i = 0;
		File imageFile = new File(dir, filename + ".jpg");
		// Appends (1), (2) and so on until the name is free: with "scan.jpg" and "scan(1).jpg"
		// present, the picture goes to "scan(2).jpg".
		while (imageFile.exists()) {
			// keep on searching fo unused file name
			imageFile = new File(dir, filename + "(" + ++i + ").jpg");
		}

		try {
			imageFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();

			String mediaFilePath = imageFile.getAbsolutePath();

			// The MIME type for the gallery insert is derived from the file's .jpg extension.
			String extension = MimeTypeMap.getFileExtensionFromUrl(mediaFilePath);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			(new GalleryInserter(app, mediaFilePath, mimeType)).insert();

		} catch (IOException e) {
			Log.e(WalletController.class.getSimpleName(), "Saving file to the gallery failed " + filename, e);
		}

	}

	private File getPhotoDirectory() {
		File dir = MediaFileUtils.getVaultPictureDir();
		if (!dir.exists()) {
			// A failed mkdirs is only logged; the later write then fails with an IOException that
			// saveImageToGallery logs.
			if (!dir.mkdirs()) {
				Log.e("CameraView", "Could not create directory " + dir.getAbsolutePath());
			}
		}
		return dir;
	}
	
	/**
	 * Rebuilds an item from two Base64 preferences, the descriptor XML and the content XML. An
	 * empty metadata or data string, an unlisted type or any decoding error yields null.
	 */
	public VaultItem loadTemporaryItem() {
		VaultItem item = null;
		try {
			String metadata = prefs.getString("temporary_item_metadata", "");
			if (metadata.length() > 0) {
				VaultItem tempItem = new VaultItem(app, null, Base64.decode(metadata, Base64.DEFAULT));
				String itemXml = prefs.getString("temporary_item_data", "");
				if(itemXml.length() > 0) {
					byte[] data = Base64.decode(itemXml, Base64.DEFAULT);

					switch (tempItem.dataType) {
					case CREDITCARD:
						item = new CreditCardItem(app, tempItem, data);
						break;
					case PICTURE:
						item = new PictureItem(app, tempItem, data);
						break;
					case LOGIN:
						item = new LoginItem(app, tempItem, data);
						break;
					case OTHER:
						item = new OtherItem(app, tempItem, data);
						break;
					case NOTE:
						item = new SecretNote(app, tempItem, data);
						break;
					case ID:
						item = new IdCardItem(app, tempItem, data);
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * null clears both entries to empty strings, which loadTemporaryItem reads as no item; a
	 * serialization error clears them too. Both values are written in one commit.
	 */
	public void setTemporaryItem(VaultItem item) {
		EncryptedPrefsEditor edit = prefs.edit();
		if (item == null) {
			edit.putString("temporary_item_metadata", "");
			edit.putString("temporary_item_data", "");
		} else {
			try {
				// The descriptor uses toXmlBytesTouched(false), while saveItem writes descriptors
				// with true.
				byte[] metadata = item.toXmlBytesTouched(false);
				byte[] data = item.toXmlBytes();

				edit.putString("temporary_item_metadata", (metadata == null ? "" : Base64.encodeToString(metadata, Base64.DEFAULT)));
				edit.putString("temporary_item_data", (data == null ? "" : Base64.encodeToString(data, Base64.DEFAULT)));
			} catch (Exception e) {
				e.printStackTrace();
				edit.putString("temporary_item_metadata", "");
				edit.putString("temporary_item_data", "");
			}
		}
		edit.commit();
	}
	
	public String getClipboardText(){
		String text=null;
		try {
		 // Returns an empty string when nothing is stored, and null only if reading the preference
		 // throws.
		 text = prefs.getString("CLIPBOARD_TEXT", "");}
		catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}
	
	public void setClipboardText(String clipboardText){
		// The text is kept in the encrypted preferences under "CLIPBOARD_TEXT" and committed at
		// once.
		EncryptedPrefsEditor edit = prefs.edit();
		edit.putString("CLIPBOARD_TEXT", clipboardText);
		edit.commit();
	}

}
