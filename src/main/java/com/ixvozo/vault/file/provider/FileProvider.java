/*
 * Serves files that are stored encrypted in the app's cache directory to other apps for reading
 * only. The URI's last path segment is a data-store id naming the cache file and keys in
 * "FileProvider.prefs": the id maps to an access key, id + "_time" to an expiry in epoch
 * milliseconds, and id + "_title" to a display title. A request is served only when the URI
 * fragment equals the stored key and the expiry has not passed. query then returns one metadata
 * row, and openFile returns the read end of a pipe that DecryptingCopyThread fills with plaintext.
 * Each access check also schedules cleanupExpired, which deletes expired cache files together with
 * their three entries.
 */
package com.ixvozo.vault.file.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class FileProvider extends ContentProvider {

    /**
     * The row built in query fills these columns in this order, and the extra "name" column also
     * holds the title.
     */
    private static final String[] DEFAULT_PROJECTION = new String[] {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.TITLE,
            MediaStore.Images.ImageColumns.DESCRIPTION,
            "name"
    };

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // we don't delete items here
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(final Uri uri) {
        // The type comes from the URI's file extension; getFileExtensionFromUrl drops the fragment
        // first, and the result is null when the extension is unknown.
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        //  we don't insert items here
        return null;
    }

    private Handler handler;
    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // The Handler binds to the looper of the thread running onCreate, which is the main thread
        // for a provider, so the cleanups posted by checkAccess run there.
        handler = new Handler();
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        // we don't update items here
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {

        Cursor result = null;
        // The fragment carries the access key and the last path segment names the stored entry.
        final String key = uri.getFragment();
        final String dataStoreId = uri.getLastPathSegment();

        final SharedPreferences prefs = getContext().getSharedPreferences("FileProvider.prefs", Context.MODE_PRIVATE);
        final String privateKey = prefs.getString(dataStoreId, null);
        // A missing expiry reads as 0, which is always in the past, so the request fails with the
        // timeout error.
        final long timeOutTime = prefs.getLong(dataStoreId + "_time", 0);
        try {

            // checkAccess either returns true or throws FileNotFoundException, which is caught
            // below, so a refused query yields a cursor with the default columns and no rows.
            if(checkAccess(dataStoreId, privateKey, key, timeOutTime)) {
                File dataSource = getCacheFile(dataStoreId);
                long now = System.currentTimeMillis();
                String title = getTitle(dataStoreId);

                if(projection == null || projection.length == 0) {
                    final MatrixCursor cursor = new MatrixCursor(DEFAULT_PROJECTION);
                    // Values follow DEFAULT_PROJECTION: id 0, cache path, orientation 0, MIME
                    // type, query time, then the title for the last four columns.
                    cursor.addRow(new Object[] { 0, dataSource.getAbsolutePath(), 0, getType(uri), now, title, title, title, title });
                    result = cursor;
                } else {

                    final MatrixCursor cursor = new MatrixCursor(projection);
                    final Object[] values = new Object[projection.length];
                    // Only known columns are filled; DATA is the path of the encrypted cache file,
                    // SIZE is that file's stored length, and unknown columns get null.
                    for(int i = 0 ; i < projection.length ; i++) {
                        if(MediaStore.MediaColumns.DISPLAY_NAME.equals(projection[i])
                                || MediaStore.MediaColumns.TITLE.equals(projection[i])) {
                            values[i] = title;
                        } else if(MediaStore.MediaColumns.DATA.equals(projection[i])) {
                            values[i] = dataSource.getAbsolutePath();
                        } else if(MediaStore.MediaColumns.MIME_TYPE.equals(projection[i])) {
                            values[i] = getType(uri);
                        } else if(MediaStore.MediaColumns.DATE_ADDED.equals(projection[i])
                                || MediaStore.MediaColumns.DATE_MODIFIED.equals(projection[i])) {
                            // Both date columns report the time of this query, not the file's own
                            // times.
                            values[i] = now;
                        } else if(MediaStore.Images.ImageColumns.ORIENTATION.equals(projection[i])) {
                            values[i] = 0;
                        } else if(MediaStore.MediaColumns.SIZE.equals(projection[i])) {
                            values[i] = dataSource.length();
                        } else if(MediaStore.MediaColumns._ID.equals(projection[i])) {
                            values[i] = 0;
                        } else {
                            values[i] = null;
                        }
                    }
                    cursor.addRow(values);

                    result = cursor;
                }

            } else {
                result = new MatrixCursor(DEFAULT_PROJECTION);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = new MatrixCursor(DEFAULT_PROJECTION);
        }

        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {

        ParcelFileDescriptor[] pipeDescriptor = null;
        final String key = uri.getFragment();
        final String dataStoreId = uri.getLastPathSegment();

        final SharedPreferences prefs = getContext().getSharedPreferences("FileProvider.prefs", Context.MODE_PRIVATE);
        final String privateKey = prefs.getString(dataStoreId, null);
        final long timeOutTime = prefs.getLong(dataStoreId + "_time", 0);

        try {

            // A refused check throws FileNotFoundException, a subclass of IOException, so the
            // catch below rethrows it as a new FileNotFoundException without the original message.
            if(checkAccess(dataStoreId, privateKey, key, timeOutTime)) {
                final File dataSource = getCacheFile(dataStoreId);
                if(dataSource != null) {
                    // createPipe returns the read end at index 0 and the write end at index 1; the
                    // write end is wrapped so that closing the stream in the thread also closes
                    // the descriptor.
                    pipeDescriptor = ParcelFileDescriptor.createPipe();
                    new DecryptingCopyThread(dataSource, new ParcelFileDescriptor.AutoCloseOutputStream(pipeDescriptor[1]), getContext()).start();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new FileNotFoundException();
        }

        // The caller reads index 0 while the thread is still decrypting into the other end.
        return pipeDescriptor[0];
    }

    private boolean checkAccess(final String dataStoreId, final String privateKey,
            final String fragment, final long timeOutTime) throws FileNotFoundException {

        // clean the expired items
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                cleanupExpired();                }

        }, 5000);

        // Checks run in this order: key missing from the URI, nothing stored for the id, key
        // mismatch, then expiry.
        if(TextUtils.isEmpty(fragment)) {
            throw new FileNotFoundException("illegal file fetch: no key provided ");
        }
        if(TextUtils.isEmpty(privateKey)) {
            throw new FileNotFoundException("illegal file fetch: image not ready for sharing ");
        }
        if(!(privateKey.equals(fragment))) {
            throw new FileNotFoundException("illegal file fetch: invalid key");
        }
        // An expiry equal to the current time still passes; only a strictly earlier time is
        // rejected.
        if(timeOutTime < new Date().getTime()) {
            throw new FileNotFoundException("illegal file fetch: timeout");
        }

        return true;
    }

    final void cleanupExpired() {
        final SharedPreferences prefs = getContext().getSharedPreferences("FileProvider.prefs", Context.MODE_PRIVATE);
        Map<String, ?> tempMap = prefs.getAll();
        for(String key : tempMap.keySet() ) {
            if(key.endsWith("_time")) {
                // Every "_time" value is read as a Long; for key "abc_time" the entry is "abc",
                // and the title key is "abc_title".
                final Long time = (Long) tempMap.get(key);
                final String strippedKey = key.substring(0, key.length() - "_time".length());
                final String titleKey = strippedKey + "_title";
                if(new Date().getTime() > time ) {
                    // delete the entries and the cached file
                    final File toBeDeletedFile = new File(getContext().getCacheDir(), strippedKey);
                    // The cache file has the same name as the entry, so expired content is removed
                    // from disk along with its three keys.
                    toBeDeletedFile.delete();
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.remove(strippedKey);
                    ed.remove(key);
                    ed.remove(titleKey);
                    // commit writes synchronously, once for each expired entry.
                    ed.commit();
                }
            } 
        }
    }

    private File getCacheFile(final String dataStoreId) {
        return new File(getContext().getCacheDir(), dataStoreId);
    }

    private String getTitle(final String dataStoreId) {
        final SharedPreferences prefs = getContext().getSharedPreferences("FileProvider.prefs", Context.MODE_PRIVATE);
        // Without a stored title, the data-store id itself is used as the title.
        return prefs.getString(dataStoreId + "_title", dataStoreId);
    }

}
