package com.ixvozo.toolkit.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: it sends nothing and only logs what it would send.
 */
public class AnalyticsTracker {
	static final String TAG = "AnalyticsTracker";

	public static void trackView(Context context, String view) {
		Log.d(TAG, "view " + view);
	}

	/**
	 * value may be null; string concatenation then prints "null".
	 */
	public static void trackEvent(Context context, String category, String action, String label, Long value) {
		Log.d(TAG, "event " + category + " / " + action + " / " + label + " / " + value);
	}
}
