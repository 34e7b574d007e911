/*
 * Stand-in for a Google Analytics tracker: its own parameters plus each hit's are logged under the tag
 * "GAv4" instead of being sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	private final Map<String, String> mParams = new TreeMap<String, String>();

	Tracker(String trackingId) {
		mParams.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		mParams.put(key, value);
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(mParams);
		hit.putAll(params);
		Log.i("GAv4", "Hit: " + hit);
	}
}
