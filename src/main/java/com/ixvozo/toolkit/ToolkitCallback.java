package com.ixvozo.toolkit;

import android.os.Bundle;

import com.ixvozo.toolkit.license.LicenseInfo;

import java.util.List;

/**
 * Callback through which toolkit license state, items and saved bundles are passed.
 */
public interface ToolkitCallback {
	void setState(LicenseInfo state);

	void setItems(List items);

	void setActive(boolean active);

	int getCount();

	void applyBundle(Bundle b);

	void restoreBundle(Bundle b);

	void onDestroy();
}
