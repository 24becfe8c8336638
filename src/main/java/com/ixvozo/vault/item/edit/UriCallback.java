/*
 * Callback that receives the URI of a newly chosen image.
 */
package com.ixvozo.vault.item.edit;

import android.net.Uri;

public interface UriCallback {
	public void onUriSelected(Uri imageUri);
}
