/*
 * Connects the activity to the game's native library in both directions. The constructor passes
 * device paths, screen density, expansion-file state and the Settings store to native init, and
 * the activity then reports ads, memory, map and purchase state through the native methods. The
 * game calls back through the remaining public methods: setup completion and the download id go to
 * the Listener, while purchases and action counts go to the activity's purchase manager. The GL
 * context factory calls onBackgroundThreadRun on its own thread, which is handed straight to the
 * game.
 */
package com.elnelia.zombieoutbreaksimulator;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

/**
 * The Java half of the bridge to the game's native library. The native methods are implemented by
 * the library; the other public methods are called back by it, some from its GL thread.
 */
public class NativeBridge implements GameGLContextFactory.IBackgroundContextListener {

	public interface Listener {
		void onAppSetupComplete(NativeBridge nativeBridge);
		long getExpansionFileDownloadId();
	}

	private Activity _activity;
	private Listener _listener;

	public NativeBridge(Activity activity, Context context, String deviceModel, AssetManager assetManager,
			String externalFilesDirPath, String externalCacheDirPath, String expansionFilePath,
			boolean expansionFileDownloadInitialized, float screenDensityScale, Settings settings,
			Listener listener) {
		// The activity and listener are stored before init, so any callback the game makes from
		// init onward already finds them set.
		_activity = activity;
		_listener = listener;
		init(context, deviceModel, assetManager, externalFilesDirPath, externalCacheDirPath,
				expansionFilePath, expansionFileDownloadInitialized, screenDensityScale, settings);
	}

	private native void init(Context context, String deviceModel, AssetManager assetManager,
			String externalFilesDirPath, String externalCacheDirPath, String expansionFilePath,
			boolean expansionFileDownloadInitialized, float screenDensityScale, Settings settings);

	private native void runBackgroundThread();

	public native boolean offerRewardedVideoOutbreakSettings();
	public native boolean offerRewardedVideoActions();
	public native void onShowRewardedVideoSucceeded(String placementName);
	public native void onGoogleMapCacheIndexFileModified();
	public native void onTrimMemory(int level);
	public native float getGoogleMapMinZoomLevel();
	public native void setGoogleMapMinZoomLevel(float minZoomLevel);
	public native boolean isGoogleMapActive();
	public native double getMapOffsetX();
	public native double getMapOffsetY();
	public native float getMapScale();

	/**
	 * Takes thirteen prices in a fixed order; the last, totalIndividual, has no matching flag, so
	 * updateIAPPurchases takes only the first twelve in the same order.
	 */
	public native void updateIAPPrices(String onlineOfflineMaps, String playerAmericasMaps,
			String playerEuropeAfricaMaps, String playerAsiaAusMaps, String playerAllMaps,
			String outbreakSettings, String unlimitedActionSoldiers, String unlimitedActionMk81Bombs,
			String unlimitedActionMk82Bombs, String unlimitedActionHelicopters, String unlimitedActionsAll,
			String everything, String totalIndividual);

	public native void updateIAPPurchases(boolean onlineOfflineMaps, boolean playerAmericasMaps,
			boolean playerEuropeAfricaMaps, boolean playerAsiaAusMaps, boolean playerAllMaps,
			boolean outbreakSettings, boolean unlimitedActionSoldiers, boolean unlimitedActionMk81Bombs,
			boolean unlimitedActionMk82Bombs, boolean unlimitedActionHelicopters, boolean unlimitedActionsAll,
			boolean everything);

	/**
	 * The counts come in the order of action types 1 to 4 used by saveNumRemainingActions:
	 * soldiers, Mk81 bombs, Mk82 bombs, helicopters.
	 */
	public native void setNumRemainingActions(int soldiers, int mk81Bombs, int mk82Bombs, int helicopters);

	/** Called by the game once its setup has finished, from its GL thread. */
	public void onAppSetupComplete() {
		// The listener receives this bridge itself; because the call arrives on the game's thread,
		// main-thread work it starts has to be posted, which is why tests idle the main looper
		// after this call.
		_listener.onAppSetupComplete(this);
	}

	/** Called by the game; -1 while no expansion file download has been enqueued. */
	public long getExpansionFileDownloadId() {
		return _listener.getExpansionFileDownloadId();
	}

	/** Called by the game when the player buys a product. */
	public void initiatePurchase(String productId) {
		((MainActivity) _activity)._inAppPurchaseManager.initiatePurchase(productId);
	}

	/** Called by the game when the count of an action type changes; types 1 to 4. */
	public void saveNumRemainingActions(int type, int numRemaining) {
		((MainActivity) _activity)._inAppPurchaseManager.saveNumRemainingActions(type, numRemaining);
	}

	/**
	 * Runs on the thread the GL context factory starts alongside its shared background context,
	 * and gives that thread to the game.
	 */
	@Override
	public void onBackgroundThreadRun() {
		runBackgroundThread();
	}
}
