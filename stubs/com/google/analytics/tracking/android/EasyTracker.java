/*
 * Stand-in for Google Analytics v3's EasyTracker (an analytics service, not
 * rebuilt here): send logs the hit.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class EasyTracker {
	private static EasyTracker sInstance;

	/**
	 * Context ignored, unlike the library.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void send(Map<String, String> params) {
		Log.i("GAv3", "hit " + params);
	}
}
