/*
 * Stores vault files in a Dropbox app folder through the Dropbox client. Its state sits in static
 * fields: encrypted preferences, the service directory and the API client. A lock-guarded
 * singleton sets these up. The calls must run in order: authorize starts sign-in, isAuthenticated
 * finishes it and saves the token pair, and setServiceDirectory builds the client from the saved
 * tokens. Listing, deleting, downloading and uploading all need that client. Remote paths are
 * built as service directory, folder, "/" and name. Entries read back have the service-directory
 * prefix removed, so FileItem paths are relative to it. Downloads and uploads share one lock, so
 * they run one at a time.
 */
package com.ixvozo.vault.cloudservice.dropbox;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ixvozo.vault.crypto.EncryptedPrefs;
import com.ixvozo.vault.item2.FileItem;
import com.ixvozo.vault.cloudservice.CloudProvider;
import com.ixvozo.vault.cloudservice.ProgressListener2;
import com.ixvozo.vault.cloudservice.SignInCallback;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropboxCloudService implements CloudProvider {

    /**
     * Identifies the app to Dropbox in every session that authorize and setServiceDirectory build.
     */
    private static final AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
    /**
     * These statics are shared by all instances. Each new instance reassigns prefs and
     * serviceDirectory, while dropboxApi survives releaseInstance.
     */
    private static EncryptedPrefs prefs;
    private static String serviceDirectory;
    private static DropboxAPI<AndroidAuthSession> dropboxApi;
    private static volatile Object instanceLock = new Object();
    private static volatile DropboxCloudService instance;
    
    /**
     * Lazily creates the single instance. After releaseInstance, the next call builds a new one,
     * which reloads the preferences.
     */
    public static DropboxCloudService getInstance( Context ctx) {
        synchronized (instanceLock) {
        	if(instance == null) {        		
        		instance = new DropboxCloudService( ctx);
        	}
        	return instance;
		}
	}
    
    public static void releaseInstance(){
    	synchronized (instanceLock) {
    		instance = null;
    	}
    }
    
    private DropboxCloudService( Context ctx){
    	prefs = new EncryptedPrefs(ctx, "dropbox_prefs");
        // Stays null until setServiceDirectory has stored a name.
        serviceDirectory = prefs.getString("db_service_dir_name", null);
    }
    /**
     * If the session has just come back from a successful Dropbox sign-in, this finishes it and
     * saves the token pair. The result depends only on the saved key and secret both being
     * non-empty, so it stays true after a restart, when there is no live session.
     */
    public boolean isAuthenticated() {
    	if( dropboxApi != null && dropboxApi.getSession() != null && dropboxApi.getSession().authenticationSuccessful()) {
        	dropboxApi.getSession().finishAuthentication();
            AccessTokenPair tokens = dropboxApi.getSession().getAccessTokenPair();
	        prefs.edit().putString("access_key", tokens.key).putString("access_secret", tokens.secret).commit();
    	}
        return(!TextUtils.isEmpty(prefs.getString("access_key", null)) && !TextUtils.isEmpty(prefs.getString("access_secret", null)));
    }

    @Override
    public void authorize( Activity activity, WebView view, SignInCallback signInCallback) {
        AndroidAuthSession session = new AndroidAuthSession(appKeyPair, Session.AccessType.APP_FOLDER);
        dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
        // Marks in the preferences that activation is under way, then hands the activity to
        // Dropbox's sign-in flow.
        prefs.edit().putBoolean("activation_process", true).commit();
        session.startAuthentication(activity);
    }

    @Override
    public void setServiceDirectory(String serviceDirName) {
    	// Null or empty gives null; "vault" becomes "/vault"; "/vault" is kept as it is.
    	serviceDirectory = TextUtils.isEmpty(serviceDirName)? null : serviceDirName.charAt(0) == '/'? serviceDirName : "/" + serviceDirName;
    	// Stores the normalized name, which the constructor reloads as it is.
    	prefs.edit().putString("db_service_dir_name", serviceDirectory).commit();
        String access_key = prefs.getString("access_key", null);
        String access_secret = prefs.getString("access_secret", null);
        // Rebuilds the client from the saved token pair, so it should run after isAuthenticated
        // has saved one.
        AccessTokenPair tokens = new AccessTokenPair(access_key, access_secret);
        AndroidAuthSession session = new AndroidAuthSession(appKeyPair, Session.AccessType.APP_FOLDER, tokens);
        dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
    }

    public void unlinkAccount() {
        // Clears the saved values first, so isAuthenticated returns false from then on. A pending
        // sign-in is finished before the session is unlinked.
        prefs.edit().remove("db_service_dir_name").remove("access_key").remove("access_secret").commit();
        if(dropboxApi != null && dropboxApi.getSession() != null ) {
        	if( dropboxApi.getSession().authenticationSuccessful()) {
        		dropboxApi.getSession().finishAuthentication();
        	}
	        dropboxApi.getSession().unlink();
        }
        dropboxApi = null;
    }

    @Override
    public List<FileItem> listItems( String folder) throws IOException {
        DropboxAPI.Entry response;
        try {
            // The path is the service directory plus the folder, e.g. "/vault" and "/data" give
            // "/vault/data"; if both are empty it is "".
            response = dropboxApi.metadata(
                    (TextUtils.isEmpty(serviceDirectory) ? "" : serviceDirectory) + (TextUtils.isEmpty(folder) ? "" : folder), 0, null, true, null);
        } catch (DropboxException e) {
            // Any error on the first read leads to creating the folder and reading once more; a
            // second failure surfaces as IOException.
            try {
                e.printStackTrace();
                // the folder may not exist yet, so create it and read it again
                dropboxApi.createFolder((TextUtils.isEmpty(serviceDirectory) ? "" : serviceDirectory) + (TextUtils.isEmpty(folder) ? "" : folder));
                response = dropboxApi.metadata(
                        (TextUtils.isEmpty(serviceDirectory) ? "" : serviceDirectory) + (TextUtils.isEmpty(folder) ? "" : folder), 0, null, true, null);
            } catch (DropboxException ex) {
                throw new IOException(ex);
            }
        }

        List<FileItem> items = new ArrayList<FileItem>();
        for (DropboxAPI.Entry e : response.contents) {
            // skip directories and deleted entries, only the files directly in this folder are listed
            if (!e.isDir && !e.isDeleted) {
            	// Cuts the path up to the end of the service directory, e.g. "/vault/data/a.bin"
            	// with "/vault" becomes "/data/a.bin"; with no service directory the path is kept
            	// whole.
            	e.path = e.path.substring( (TextUtils.isEmpty(serviceDirectory) ? 0 : e.path.indexOf(serviceDirectory) + serviceDirectory.length()), e.path.length());
                items.add(new FileItem(e));
            }
        }
        return items;
    }

    @Override
    public void deleteItem(FileItem item, ProgressListener2 listener) throws IOException {
        try {
            if (listener != null) {
                // Deletion has no measurable size, so progress is reported as 0 of 1 and then 1 of
                // 1.
                listener.onProgress(0L, 1L);
            }
            try {
                // The slash is left out only when both directory and folder are empty, e.g.
                // "/vault", "/data" and "a.bin" give "/vault/data/a.bin", and both empty gives
                // "a.bin".
                dropboxApi.delete((TextUtils.isEmpty(serviceDirectory) ? "" : serviceDirectory) + (TextUtils.isEmpty(item.folder) ? "" : item.folder)
                        + ((TextUtils.isEmpty(serviceDirectory) && TextUtils.isEmpty(item.folder) ? "" : "/")) + item.name);
            } catch (DropboxException e) {
                // a missing file counts as already deleted
                if (e.getMessage() == null || !e.getMessage().contains("404")) {
                    // Any other error is rethrown and wrapped as IOException by the outer catch.
                    throw e;
                }
            }
            if (listener != null) {
                listener.onProgress(1L, 1L);
            }
        } catch (DropboxException e) {
            throw new IOException(e);
        }

    }

    @Override
    public FileItem downloadItem(FileItem item, String vaultDestination, final ProgressListener2 progressListener) throws IOException {
        // Locks on an interned literal, so downloads and uploads in this process run one at a time.
        synchronized ("access_key") {
            // An empty destination means the filesystem root; otherwise the name is appended after
            // a "/".
            new File(TextUtils.isEmpty(vaultDestination) ? "/" : vaultDestination + "/").mkdirs();
            File f = new File((TextUtils.isEmpty(vaultDestination) ? "/" : vaultDestination + "/") + item.name);
            // Rejects item names such as "../x" that resolve outside the destination, before any
            // file is opened.
            checkInsideFolder(new File(TextUtils.isEmpty(vaultDestination) ? "/" : vaultDestination + "/"), f);
            // The stream is closed in the finally block, whether the transfer succeeds or fails.
            FileOutputStream os = new FileOutputStream(f);
            try {
                dropboxApi.getFile( (TextUtils.isEmpty(serviceDirectory) ? "" : serviceDirectory) + (TextUtils.isEmpty(item.folder) ? "" : item.folder) +
                		( TextUtils.isEmpty(serviceDirectory) && TextUtils.isEmpty(item.folder) ? "" : "/" ) + item.name, null, os,
                        progressListener != null? new ProgressListener() {
                            @Override
                            public void onProgress(long bytes, long max) {
                                progressListener.onProgress(bytes, max);
                            }
                        } : null);
                // A zero-length download counts as a failure.
                if (f.length() == 0) {
                    throw new IOException("Empty file");
                }
            } catch (DropboxException e) {
                throw new IOException(e);
            } finally {
                os.close();
            }
            return new FileItem(f);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Adding a trailing separator stops folder
     * "/data/vault" from accepting "/data/vault2/x".
     */
    private static void checkInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(folderPath)) {
            throw new IOException("Invalid file name");
        }
    }

    @Override
    public FileItem createItem( FileItem item, String vaultSrc, final ProgressListener2 progressListener) throws IOException {
        synchronized ("access_key") {
        	FileInputStream is = null;            
        	try {           		
            	// The local source is item.folder + "/" + name, or just the name when the folder
            	// is empty. The remote target is built from vaultSrc instead.
            	File file = new File((TextUtils.isEmpty(item.folder) ? "" : item.folder + "/") + item.name);
                is = new FileInputStream(file);
                // Overwrites any remote file at the same path.
                DropboxAPI.Entry resp = dropboxApi.putFileOverwrite( (TextUtils.isEmpty(serviceDirectory) ? "" : serviceDirectory) + (TextUtils.isEmpty(vaultSrc) ? "" : vaultSrc) +
                		( TextUtils.isEmpty(serviceDirectory) && TextUtils.isEmpty(vaultSrc) ? "" : "/" ) + item.name,
                		is, file.length(), progressListener != null? new ProgressListener() {
                            @Override
                            public void onProgress(long bytes, long total) {
                            	progressListener.onProgress(bytes, total);
                            }
                        } : null);
                // Reads the entry back after upload and strips its path the same way listItems
                // does, so the returned FileItem matches listed items.
                resp = dropboxApi.metadata( (TextUtils.isEmpty(serviceDirectory) ? "" : serviceDirectory) + (TextUtils.isEmpty(vaultSrc) ? "" : vaultSrc) +
                		( TextUtils.isEmpty(serviceDirectory) && TextUtils.isEmpty(vaultSrc) ? "" : "/" ) + item.name, 0, null, true, null);
                resp.path = resp.path.substring( (TextUtils.isEmpty(serviceDirectory) ? 0 : resp.path.indexOf(serviceDirectory) + serviceDirectory.length()), resp.path.length());
                return new FileItem(resp);
            } catch (DropboxException e) {
                throw new IOException(e);
            } finally {
            	if(is != null) {
            		// A close failure is ignored, so it cannot replace the returned item or the
            		// exception already thrown.
            		try {
            			is.close();
					} catch (IOException e) {
					}
            	}
            }
        }
    }

}
