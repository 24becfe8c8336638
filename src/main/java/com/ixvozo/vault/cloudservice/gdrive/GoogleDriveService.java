package com.ixvozo.vault.cloudservice.gdrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.cloudservice.CloudProvider;
import com.ixvozo.vault.cloudservice.ProgressListener2;
import com.ixvozo.vault.cloudservice.SelectCloudActivity;
import com.ixvozo.vault.cloudservice.SignInCallback;
import com.ixvozo.vault.item2.FileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps vault files in a Google Drive folder through the Drive v2 client. The account is the one
 * chosen on the cloud screen (AVGWalletApplication.getSelectedAccount); its token comes from
 * AccountManager. Drive files are found by folder and title and reached by id.
 */
public class GoogleDriveService implements CloudProvider {
    /** Root URL of the Drive API: the client's own unless the system property "gdrive.rooturl" names another. */
    public static String rootUrl = System.getProperty("gdrive.rooturl", Drive.DEFAULT_ROOT_URL);
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    /**
     * There is one instance per process. After resetInstance the next getInstance starts with no
     * Drive client and no folder id.
     */
    private static GoogleDriveService instance;

    private final AVGWalletApplication app;
    private Drive drive;
    private String folderId;

    public static synchronized GoogleDriveService getInstance(Context ctx) {
        if (instance == null) {
            // Holds the application context, not the Context passed in, so no activity is kept
            // alive.
            instance = new GoogleDriveService((AVGWalletApplication) ctx.getApplicationContext());
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    private GoogleDriveService(AVGWalletApplication app) {
        this.app = app;
    }

    public boolean isSignedIn() {
        // This only means an account has been chosen; no token may have been fetched yet.
        return app.getSelectedAccount() != null;
    }

    public void signOut() {
        app.setSelectedAccount(null);
        // Dropping the client makes the next Drive call fetch a token again. folderId is kept.
        drive = null;
    }

    /**
     * Lists the device's Google accounts in the cloud screen's account dialog.
     */
    @Override
    public void authorize(Activity activity, WebView webView, SignInCallback signInCallback) {
        Bundle bundle = new Bundle();
        // Only accounts of the first type in ACCOUNT_TYPES are listed.
        bundle.putParcelableArray(SelectCloudActivity.ACCOUNTS_EXTRA_KEY, AccountManager.get(activity).getAccountsByType(SelectCloudActivity.ACCOUNT_TYPES[0]));
        activity.showDialog(1, bundle);
    }

    /**
     * Starts the system account picker for an account not in the list.
     */
    public void chooseAccount(SelectCloudActivity activity, WebView webView, SignInCallback signInCallback) {
        // With alwaysPromptForAccount false, a single matching account may be returned without the
        // picker being shown.
        activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null, SelectCloudActivity.ACCOUNT_TYPES, false, null, null, null, null), 0);
    }

    /**
     * Gets the chosen account's token and finds or creates the vault folder. A token that needs the
     * user's consent starts its screen and fails this attempt.
     */
    public void prepareDrive(String folderName, Activity activity) throws IOException {
        // Clearing the cached client forces a fresh token for the account chosen now.
        drive = null;
        drive(activity);
        setServiceDirectory(folderName);
    }

    /**
     * Synchronized, so concurrent callers build a single client.
     */
    private synchronized Drive drive(Activity activity) throws IOException {
        if (drive == null) {
            Bundle result;
            try {
                // getResult blocks and throws when called on the main thread; that also ends up as
                // "No Google Drive token". notifyAuthFailure is false, so when consent is needed
                // an intent comes back instead of a notification.
                result = AccountManager.get(app).getAuthToken(app.getSelectedAccount(), "oauth2:" + DriveScopes.DRIVE, null, false, null, null).getResult();
            } catch (Exception e) {
                throw new IOException("No Google Drive token", e);
            }
            // A result with KEY_INTENT carries no token, so this attempt still throws below after
            // starting the consent screen. Only prepareDrive passes an activity; other calls never
            // start consent.
            if (result.containsKey(AccountManager.KEY_INTENT) && activity != null) {
                activity.startActivityForResult((Intent) result.getParcelable(AccountManager.KEY_INTENT), 1);
            }
            // The token is fixed inside the client. It changes only when drive is cleared and
            // rebuilt.
            final String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (TextUtils.isEmpty(token)) {
                throw new IOException("No Google Drive token");
            }
            drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                    request -> request.getHeaders().setAuthorization("Bearer " + token))
                    .setRootUrl(rootUrl).setApplicationName("Vault").build();
        }
        return drive;
    }

    private List<com.google.api.services.drive.model.File> find(String query) throws IOException {
        List<com.google.api.services.drive.model.File> files = new ArrayList<com.google.api.services.drive.model.File>();
        // Every query adds the trashed = false filter.
        Drive.Files.List request = drive(null).files().list().setQ(query + " and trashed = false");
        do {
            FileList page = request.execute();
            files.addAll(page.getItems());
            request.setPageToken(page.getNextPageToken());
        } while (!TextUtils.isEmpty(request.getPageToken()));
        return files;
    }

    @Override
    public void setServiceDirectory(String folderName) throws IOException {
        // Drive allows duplicate titles, so with several matching folders the first one returned
        // is used. If none match, a folder is created with no parent.
        List<com.google.api.services.drive.model.File> found = find("title = '" + folderName + "' and mimeType = '" + FOLDER_TYPE + "'");
        folderId = !found.isEmpty() ? found.get(0).getId() : drive(null).files()
                .insert(new com.google.api.services.drive.model.File().setTitle(folderName).setMimeType(FOLDER_TYPE)).execute().getId();
    }

    @Override
    public List<FileItem> listItems(String folder) throws IOException {
        List<FileItem> items = new ArrayList<FileItem>();
        // Uses folderId, so setServiceDirectory must have run first. Only direct children are
        // listed, and subfolders are skipped.
        for (com.google.api.services.drive.model.File f : find("'" + folderId + "' in parents")) {
            if (!FOLDER_TYPE.equals(f.getMimeType())) {
                items.add(new FileItem(f));
            }
        }
        return items;
    }

    /**
     * Downloads the Drive file into the local directory.
     */
    @Override
    public FileItem downloadItem(FileItem item, String vaultDestination, ProgressListener2 progressListener) throws IOException {
        // The mkdirs result is ignored; a directory that cannot be made shows up as
        // FileOutputStream failing. An existing local file named item.name is overwritten.
        new File(vaultDestination).mkdirs();
        File f = new File(vaultDestination, item.name);
        OutputStream os = new FileOutputStream(f);
        try {
            drive(null).files().get(item.id).executeMediaAndDownloadTo(os);
        } finally {
            os.close();
        }
        return new FileItem(f);
    }

    /**
     * Uploads the local file into the vault folder, replacing any file there with the same title.
     */
    @Override
    public FileItem createItem(FileItem item, String vaultSrc, ProgressListener2 progressListener) throws IOException {
        // Same-titled copies are deleted first so that only one file per title remains. Between
        // the deletes and the insert, no file with that title exists.
        for (com.google.api.services.drive.model.File old : find("title = '" + item.name + "' and '" + folderId + "' in parents")) {
            drive(null).files().delete(old.getId()).execute();
        }
        // The local path is item.folder + "/" + item.name, or just item.name (relative) when
        // folder is empty.
        Drive.Files.Insert insert = drive(null).files().insert(
                new com.google.api.services.drive.model.File().setTitle(item.name).setParents(Collections.singletonList(new ParentReference().setId(folderId))),
                new FileContent("application/octet-stream", new File((TextUtils.isEmpty(item.folder) ? "" : item.folder + "/") + item.name)));
        // Direct upload sends the whole file in one request rather than in resumable chunks.
        insert.getMediaHttpUploader().setDirectUploadEnabled(true);
        return new FileItem(insert.execute());
    }

    @Override
    public void deleteItem(FileItem item, ProgressListener2 progressListener) throws IOException {
        try {
            drive(null).files().delete(item.id).execute();
        } catch (GoogleJsonResponseException e) {
            // a missing file counts as already deleted
            if (e.getStatusCode() != 404) {
                throw e;
            }
        }
    }
}
