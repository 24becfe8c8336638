package com.ixvozo.vault.cloudservice;

import android.app.Activity;
import android.webkit.WebView;

import com.ixvozo.vault.item2.FileItem;

import java.io.IOException;
import java.util.List;

/**
 * Operations a cloud storage back end must offer; the I/O ones throw IOException on failure.
 */
public interface CloudProvider {
    FileItem createItem(FileItem fileItem, String str, ProgressListener2 progressListener2) throws IOException;

    /**
     * Signs in through the given WebView and reports the outcome to the callback.
     */
    void authorize(Activity activity, WebView webView, SignInCallback signInCallback);

    void deleteItem(FileItem fileItem, ProgressListener2 progressListener2) throws IOException;

    void setServiceDirectory(String str) throws IOException;

    FileItem uploadItem(FileItem fileItem, String str, ProgressListener2 progressListener2) throws IOException;

    List<FileItem> listItems(String str) throws IOException;
}
