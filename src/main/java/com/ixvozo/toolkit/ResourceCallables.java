package com.ixvozo.toolkit;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public final class ResourceCallables {
	private ResourceCallables() {
	}

	/**
	 * Checks now that the resource exists, so a bad name fails here rather than on the first call.
	 */
	public static Callable getClasspathResource(String resourceName) {
		// Only names under res/raw/ are accepted; they resolve relative to this package.
		if (!resourceName.startsWith("res/raw/")) {
			throw new IllegalArgumentException();
		}

		final String classPath = "com/ixvozo/toolkit/" + resourceName;
		final ClassLoader classLoader = ResourceCallables.class.getClassLoader();

		InputStream inputStream = classLoader.getResourceAsStream(classPath);

		if (inputStream == null) {
			throw new Resources.NotFoundException(resourceName);
		}
		// The stream was opened only for the check.
		try {
			inputStream.close();
		} catch (IOException e) {
		}

		return new ClasspathResourceCallable(classLoader, classPath, resourceName);
	}

	/**
	 * The stream is opened and closed at once only to check that the id exists.
	 */
	public static Callable getRawResource(Context context, int resourceId) {
		try {
			InputStream inputStream = context.getApplicationContext().getResources().openRawResource(resourceId);
			inputStream.close();
		} catch (IOException e) {
			throw new Resources.NotFoundException();
		}

		return new RawResourceCallable(context, resourceId);
	}
}
