/*
 * Each getter returns the same fixed id string on every call, with no lookup or caching.
 */
package com.elnelia.zombieoutbreaksimulator;

/**
 * Ids shared by the activity and the purchase manager.
 */
public class Common {

	public static String getGoogleAnalyticsPropertyId() {
		return "YOUR_GOOGLE_ANALYTICS_PROPERTY_ID";
	}

	public static String getFacebookAppId() {
		return "YOUR_FACEBOOK_APP_ID";
	}
}
