/*
 * Hosts a FileBrowserView rooted at the "path" intent extra and returns the tapped file as a file
 * Uri with RESULT_OK. Back walks up one directory at a time and leaves the activity only at the
 * root.
 */
package com.ixvozo.vault.file.chooser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.FileCallback;

import java.io.File;

public class FileChooseActivity extends AVGWalletActivity{

	private FileBrowserView fileBrowser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String path = this.getIntent().getStringExtra("path");
		fileBrowser = new FileBrowserView(this);
		// Setting the root also lists it, so the browser already shows content when it becomes the
		// content view below.
		fileBrowser.setRootPath(path);

		fileBrowser.setListener(new FileCallback() {
			@Override
			public void onFileReady(File file) {
				// A null file is ignored and the chooser stays open.
				if(file != null) {
					setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
					finish();
				}
			}
		});
		setContentView(fileBrowser);
	}

	@Override
	protected void cancel() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// isAtRoot is false for any path other than rootPath, including the sibling sdcard.
		if(fileBrowser.isAtRoot()) {
			super.onBackPressed();
		} else {
			fileBrowser.navigateUp();
		}
	}
}
