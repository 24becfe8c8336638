package com.ixvozo.toolkit;

import android.content.Context;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Each call opens a new raw resource stream, which the caller must close.
 */
final class RawResourceCallable implements Callable {
	final Context context;
	final int resourceId;

	RawResourceCallable(Context context, int resourceId) {
		this.context = context;
		this.resourceId = resourceId;
	}

	@Override
	public Object call() {
		return openStream();
	}

	public InputStream openStream() {
		// Uses the application context, so the resources do not depend on the context that was
		// passed in.
		return context.getApplicationContext().getResources().openRawResource(resourceId);
	}
}
