/*
 * Describes one file by folder, name, size, modified time and MIME type, built from a path string,
 * a local File, a Dropbox entry or a Google Drive file. The path, File and Dropbox constructors
 * split the location at the last '/' into folder and name. The Drive constructor leaves folder
 * null and takes its id from Drive rather than from the name. Extension and base name are cut at
 * the last dot, and toFile joins folder and name back together. Equality and hash use folder,
 * name, size, modified time and MIME type, but not id.
 */
package com.ixvozo.vault.item2;

import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;

import java.io.File;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;

public class FileItem {

    public String name;
    public long size;
    public String mimeType;
    public Date modified;
    public String folder;
    public String id;

    public FileItem() {}

    public FileItem(String path) {
        // "docs/a/b.txt" gives folder "docs/a" and name "b.txt"; a path with no slash gives folder
        // "" and the whole path as the name.
        folder = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
        name = path.contains("/") ? path.substring(path.lastIndexOf('/') + 1, path.length()) : path;
        this.id = name;
    }

    public FileItem(File file) {
        // The path must contain '/', because a lastIndexOf of -1 would make substring throw.
        folder = file.getPath().substring(0, file.getPath().lastIndexOf('/'));
        name = file.getName();
        size = file.length();
        modified = new Date(file.lastModified());
        // The type is looked up from the name's extension alone, and an unknown extension yields
        // null.
        mimeType = URLConnection.getFileNameMap().getContentTypeFor(name);
        this.id = name;
    }

    public FileItem(DropboxAPI.Entry entry) {
        folder = entry.path.substring(0, entry.path.lastIndexOf('/'));
        name = entry.fileName();
        size = entry.bytes;
        modified = RESTUtility.parseDate(entry.modified);
        mimeType = entry.modified;
        this.id = name;
    }

    public FileItem(com.google.api.services.drive.model.File gFile) {
        name = gFile.getTitle();
        // The size stays zero when Drive reports none.
        if (gFile.getFileSize() != null) {
            size = gFile.getFileSize();
        }
        modified = new Date(gFile.getModifiedByMeDate().getValue());
        mimeType = gFile.getMimeType();
        id = gFile.getId();
    }

    public String getExtension() {
        final int lastDot = name.lastIndexOf(".");
        // "Photo.JPG" gives "jpg", and a name without a dot gives "".
        return lastDot >= 0 ? name.substring(lastDot + 1).toLowerCase(Locale.getDefault()) : "";
    }

    public String getBaseName() {
        final int lastDot = name.lastIndexOf(".");
        // With no dot this returns the whole name; "a.b.txt" gives "a.b".
        return lastDot >= 0 ? name.substring(0, lastDot) : name;
    }

    public File toFile() {
        // After the Drive constructor, folder is null, and File then resolves the name on its own.
        return new File(folder, name);
    }

    @Override
    public String toString() {
        // An empty folder drops the slash, so "a.txt" with size 5 prints as a newline followed by
        // "a.txt(5[B])".
        return "\n" + (TextUtils.isEmpty(folder) ? "" : folder + "/") + name + "("
                + size + "[B])";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mimeType == null) ? 0 : mimeType.hashCode());
        result = prime * result + ((modified == null) ? 0 : modified.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((folder == null) ? 0 : folder.hashCode());
        // Folds the high 32 bits of size into the low ones, the same way Long.hashCode does.
        result = prime * result + (int) (size ^ (size >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof FileItem)) {
            return false;
        }

        final FileItem other = (FileItem) o;
        // Compares the same fields that hashCode uses, so equal items hash equally; two null dates
        // count as equal.
        return TextUtils.equals(folder, other.folder) && TextUtils.equals(name, other.name)
                && size == other.size
                && ((modified != null && other.modified != null && modified.equals(other.modified)) || (modified == null && other.modified == null))
                && TextUtils.equals(mimeType, other.mimeType);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
