/*
 * Stand-in for the Crittercism crash reporter: its initialization and breadcrumbs are logged under the
 * tag "Crittercism" instead of being sent.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {

	/**
	 * The context goes unused and nothing is set up.
	 */
	public static void initialize(Context context, String appId) {
		Log.i("Crittercism", "Initialized: " + appId);
	}

	public static void leaveBreadcrumb(String breadcrumb) {
		Log.i("Crittercism", "Breadcrumb: " + breadcrumb);
	}
}
