/*
 * Stand-in for Google Maps' initializer: the map stand-ins need no set-up, so it only reports success.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {

	public static int initialize(Context context) {
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		Log.i("MapsInitializer", "initialize: " + result);
		return result;
	}
}
