/*
 * Stand-in for the VelneZa ad SDK's entry point; its ad server cannot be had. It keeps the cached
 * rewarded video placements and the listener of each, and lets a test, as the ad network, report a
 * rewarded video watched to the end.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Keeps cached placements and their listeners in static state shared by all callers; a completion
 * report fires onRewardedSucceeded then onAdClosed only for a cached placement, and uses up that
 * cache entry.
 */
public class VelneZa {

	private static Level sLogLevel = Level.INFO;
	private static final Set<String> sCachedPlacements = new LinkedHashSet<String>();
	private static final Map<String, VelneZaRewardedListener> sListeners = new HashMap<String, VelneZaRewardedListener>();

	public static void with(Context context, String publisherId) {
		log("Publisher " + publisherId);
	}

	public static void setLogLevel(Level level) {
		sLogLevel = level;
	}

	public static void cacheRewardedVideo(String placementName) {
		sCachedPlacements.add(placementName);
		log("Caching rewarded video for " + placementName);
	}

	public static void addRewardedVideoListener(VelneZaRewardedListener listener, String placementName) {
		sListeners.put(placementName, listener);
	}

	public static boolean isRewardedVideoCached(String placementName) {
		return sCachedPlacements.contains(placementName);
	}

	/** For a test, as the ad network: the cached video of the placement was watched to the end. */
	public static void reportRewardedVideoCompleted(String placementName, int rewardAmount, String rewardType) {
		if (sCachedPlacements.remove(placementName)) {
			VelneZaRewardedListener listener = sListeners.get(placementName);
			if (listener != null) {
				listener.onRewardedSucceeded(rewardAmount, rewardType);
				listener.onAdClosed();
			}
		}
	}

	public static void destroy() {
		sCachedPlacements.clear();
		sListeners.clear();
		log("Destroyed");
	}

	private static void log(String message) {
		if (sLogLevel != Level.OFF) {
			Log.i("VelneZa", message);
		}
	}
}
