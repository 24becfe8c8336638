package com.ixvozo.toolkit.logging;

import android.util.Log;

public class ErrorLogger {
	static final String TAG = "toolkit";

	/**
	 * Error level with the stack trace attached; the other methods log the text only.
	 */
	public static void logException(Exception e) {
		Log.e(TAG, e.toString(), e);
	}

	public static void logError(String message) {
		Log.e(TAG, message);
	}

	public static void logMessage(String message) {
		Log.i(TAG, message);
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}
}
