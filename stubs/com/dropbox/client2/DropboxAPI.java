package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the retired Dropbox SDK 1.x (no registry serves it and its server is gone), with
 * only the calls the app makes. The app folder is a directory on this machine: the system
 * property "dropbox.appfolder", by default "dropbox-app-folder" in java.io.tmpdir.
 */
public class DropboxAPI<SESS_T extends Session> {
    public static File appFolder = new File(System.getProperty("dropbox.appfolder",
            new File(System.getProperty("java.io.tmpdir"), "dropbox-app-folder").getPath()));

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    public static class Entry {
        public List<Entry> contents;
        public boolean isDir;
        public boolean isDeleted;
        public String path;
        public long bytes;
        public String modified;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    private static File existing(String path) throws DropboxException {
        File f = new File(appFolder, path);
        if (!f.exists()) {
            throw new DropboxException("404 Not Found: " + path);
        }
        return f;
    }

    private static Entry entry(File f, boolean list) {
        Entry e = new Entry();
        e.path = "/" + appFolder.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
        e.isDir = f.isDirectory();
        e.bytes = f.isDirectory() ? 0 : f.length();
        e.modified = new SimpleDateFormat(RESTUtility.DATE_FORMAT, Locale.US).format(new Date(f.lastModified()));
        if (list && e.isDir) {
            e.contents = new ArrayList<Entry>();
            for (File child : f.listFiles()) {
                e.contents.add(entry(child, false));
            }
        }
        return e;
    }

    private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            done += n;
            if (listener != null) {
                listener.onProgress(done, total);
            }
        }
    }

    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        return entry(existing(path), list);
    }

    /**
     * An existing folder is no error here; the SDK's createFolder fails with 403 then.
     */
    public Entry createFolder(String path) throws DropboxException {
        File f = new File(appFolder, path);
        f.mkdirs();
        return entry(f, false);
    }

    /**
     * A non-empty folder stays and a failed delete is silent; Dropbox deletes a folder with its
     * contents.
     */
    public void delete(String path) throws DropboxException {
        existing(path).delete();
    }

    public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
        File f = existing(path);
        try (InputStream in = new FileInputStream(f)) {
            copy(in, os, f.length(), listener);
        } catch (IOException e) {
            throw new DropboxException(e.toString());
        }
    }

    public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
        File f = new File(appFolder, path);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            copy(is, out, length, listener);
        } catch (IOException e) {
            throw new DropboxException(e.toString());
        }
        return entry(f, false);
    }
}
