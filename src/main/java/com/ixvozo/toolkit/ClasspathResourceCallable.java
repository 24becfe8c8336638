package com.ixvozo.toolkit;

import android.content.res.Resources;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Each call opens a new stream from the class loader, and the caller must close it.
 */
final class ClasspathResourceCallable implements Callable {
	final ClassLoader classLoader;
	final String resourcePath;
	final String resourceName;

	ClasspathResourceCallable(ClassLoader classLoader, String classPath, String resourceName) {
		this.classLoader = classLoader;
		this.resourcePath = classPath;
		this.resourceName = resourceName;
	}

	@Override
	public Object call() {
		return openStream();
	}

	public InputStream openStream() {
		InputStream inputStream = classLoader.getResourceAsStream(resourcePath);

		// A resource that disappears after the factory's check still fails with NotFoundException.
		if (inputStream == null) {
			throw new Resources.NotFoundException(resourceName);
		}

		return inputStream;
	}
}
