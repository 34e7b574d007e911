/*
 * Stand-in for Facebook's app events logger: app activation and events are logged under the tag
 * "AppEvents" instead of being sent.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

	private final String mApplicationId;

	private AppEventsLogger(String applicationId) {
		mApplicationId = applicationId;
	}

	public static void activateApp(Context context, String applicationId) {
		Log.i("AppEvents", "activateApp " + applicationId);
	}

	public static void deactivateApp(Context context, String applicationId) {
		Log.i("AppEvents", "deactivateApp " + applicationId);
	}

	public static AppEventsLogger newLogger(Context context, String applicationId) {
		return new AppEventsLogger(applicationId);
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		StringBuilder params = new StringBuilder();
		// A null bundle throws here, unlike the Facebook SDK, which accepts null parameters.
		for (String key : parameters.keySet()) {
			params.append(' ').append(key).append('=').append(parameters.get(key));
		}
		Log.i("AppEvents", mApplicationId + ": " + eventName + " " + valueToSum + params);
	}
}
