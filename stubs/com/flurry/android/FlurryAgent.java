/*
 * Stand-in for Flurry analytics: sessions and events are logged under the tag "FlurryAgent" instead of
 * being sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
		Log.i("FlurryAgent", "Session started: " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "Session ended");
	}

	public static void logEvent(String eventId) {
		Log.i("FlurryAgent", "Event: " + eventId);
	}
}
