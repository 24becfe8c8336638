/*
 * Declares the operations a cloud backend offers: authorizing through an activity and web view
 * with a sign-in callback, choosing a service directory, and listing, creating, downloading and
 * deleting file items while reporting progress.
 */
package com.ixvozo.vault.cloudservice;

import android.app.Activity;
import android.webkit.WebView;

import com.ixvozo.vault.item2.FileItem;

import java.io.IOException;
import java.util.List;

public interface CloudProvider {
    FileItem createItem(FileItem item, String folder, ProgressListener2 listener) throws IOException;

    void authorize(Activity activity, WebView webView, SignInCallback signInCallback);

    void deleteItem(FileItem item, ProgressListener2 listener) throws IOException;

    void setServiceDirectory(String name) throws IOException;

    FileItem downloadItem(FileItem item, String destination, ProgressListener2 listener) throws IOException;

    List<FileItem> listItems(String folder) throws IOException;
}
