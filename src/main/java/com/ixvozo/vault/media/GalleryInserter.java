package com.ixvozo.vault.media;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Registers a picture file already written under Pictures/ with the media store, so the system
 * gallery lists it.
 */
public class GalleryInserter {
	private final Context context;
	private final String mediaFilePath;
	private final String mimeType;

	public GalleryInserter(Context context, String mediaFilePath, String mimeType) {
		this.context = context;
		this.mediaFilePath = mediaFilePath;
		this.mimeType = mimeType;
	}

	public void insert() {
		// The scan runs asynchronously, and the null callback means its result is never reported.
		MediaScannerConnection.scanFile(context, new String[] { mediaFilePath }, new String[] { mimeType }, null);
	}
}
