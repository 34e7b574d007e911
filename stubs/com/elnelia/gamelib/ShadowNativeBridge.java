/*
 * Stand-in for the game's native library (a cocos2d-x game whose source is not part of this project):
 * Robolectric routes NativeBridge's native methods here (robolectric.properties names this shadow).
 * It keeps what Java tells it and answers with it, starts with the map inactive and scale 0, offers
 * both rewarded videos and, once inited, reports setup complete from a thread of its own, as the game
 * does from its GL thread. A test's own call may set its camera.
 */
package com.elnelia.gamelib;

import android.content.Context;
import android.content.res.AssetManager;

import com.elnelia.zombieoutbreaksimulator.NativeBridge;
import com.elnelia.zombieoutbreaksimulator.Settings;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {

	@RealObject
	private NativeBridge _bridge;

	private Thread _glThread;
	private String _expansionFilePath;
	private boolean _expansionFileDownloadInitialized;

	private volatile boolean _mapActive = false;
	private volatile double _mapOffsetX = 0.0;
	private volatile double _mapOffsetY = 0.0;
	private volatile float _mapScale = 0.0f;
	private volatile float _minZoomLevel = 0.0f;
	private int _minZoomLevelUpdates = 0;

	private String[] _prices = new String[0];
	private boolean[] _purchases = new boolean[0];
	private int[] _numRemainingActions = new int[0];
	private final List<String> _rewardedVideosSucceeded = new ArrayList<String>();
	private final List<Integer> _trimMemoryLevels = new ArrayList<Integer>();
	private volatile int _cacheIndexModifications = 0;
	private volatile int _backgroundThreadRuns = 0;

	@Implementation
	protected void init(Context context, String deviceModel, AssetManager assetManager,
			String externalFilesDirPath, String externalCacheDirPath, String expansionFilePath,
			boolean expansionFileDownloadInitialized, float screenDensityScale, Settings settings) {
		_expansionFilePath = expansionFilePath;
		_expansionFileDownloadInitialized = expansionFileDownloadInitialized;
		_glThread = new Thread(new Runnable() {
			@Override
			public void run() {
				_bridge.onAppSetupComplete();
			}
		}, "GLThread (game stand-in)");
		_glThread.start();
	}

	@Implementation
	protected void runBackgroundThread() {
		_backgroundThreadRuns++;
	}

	@Implementation
	protected boolean offerRewardedVideoOutbreakSettings() {
		return true;
	}

	@Implementation
	protected boolean offerRewardedVideoActions() {
		return true;
	}

	@Implementation
	protected void onShowRewardedVideoSucceeded(String placementName) {
		_rewardedVideosSucceeded.add(placementName);
	}

	@Implementation
	protected void onGoogleMapCacheIndexFileModified() {
		_cacheIndexModifications++;
	}

	@Implementation
	protected void onTrimMemory(int level) {
		_trimMemoryLevels.add(level);
	}

	@Implementation
	protected float getGoogleMapMinZoomLevel() {
		return _minZoomLevel;
	}

	@Implementation
	protected void setGoogleMapMinZoomLevel(float minZoomLevel) {
		_minZoomLevel = minZoomLevel;
		_minZoomLevelUpdates++;
	}

	@Implementation
	protected boolean isGoogleMapActive() {
		return _mapActive;
	}

	@Implementation
	protected double getMapOffsetX() {
		return _mapOffsetX;
	}

	@Implementation
	protected double getMapOffsetY() {
		return _mapOffsetY;
	}

	@Implementation
	protected float getMapScale() {
		return _mapScale;
	}

	@Implementation
	protected void updateIAPPrices(String onlineOfflineMaps, String playerAmericasMaps,
			String playerEuropeAfricaMaps, String playerAsiaAusMaps, String playerAllMaps,
			String outbreakSettings, String unlimitedActionSoldiers, String unlimitedActionMk81Bombs,
			String unlimitedActionMk82Bombs, String unlimitedActionHelicopters, String unlimitedActionsAll,
			String everything, String totalIndividual) {
		_prices = new String[] { onlineOfflineMaps, playerAmericasMaps, playerEuropeAfricaMaps,
				playerAsiaAusMaps, playerAllMaps, outbreakSettings, unlimitedActionSoldiers,
				unlimitedActionMk81Bombs, unlimitedActionMk82Bombs, unlimitedActionHelicopters,
				unlimitedActionsAll, everything, totalIndividual };
	}

	@Implementation
	protected void updateIAPPurchases(boolean onlineOfflineMaps, boolean playerAmericasMaps,
			boolean playerEuropeAfricaMaps, boolean playerAsiaAusMaps, boolean playerAllMaps,
			boolean outbreakSettings, boolean unlimitedActionSoldiers, boolean unlimitedActionMk81Bombs,
			boolean unlimitedActionMk82Bombs, boolean unlimitedActionHelicopters, boolean unlimitedActionsAll,
			boolean everything) {
		_purchases = new boolean[] { onlineOfflineMaps, playerAmericasMaps, playerEuropeAfricaMaps,
				playerAsiaAusMaps, playerAllMaps, outbreakSettings, unlimitedActionSoldiers,
				unlimitedActionMk81Bombs, unlimitedActionMk82Bombs, unlimitedActionHelicopters,
				unlimitedActionsAll, everything };
	}

	@Implementation
	protected void setNumRemainingActions(int soldiers, int mk81Bombs, int mk82Bombs, int helicopters) {
		_numRemainingActions = new int[] { soldiers, mk81Bombs, mk82Bombs, helicopters };
	}

	/** Waits until the game's thread has reported setup complete. */
	public void awaitSetupComplete() throws InterruptedException {
		_glThread.join();
	}

	/** For a test: the game's camera, which the map follows. */
	public void setCamera(boolean mapActive, double offsetX, double offsetY, float scale) {
		_mapOffsetX = offsetX;
		_mapOffsetY = offsetY;
		_mapScale = scale;
		_mapActive = mapActive;
	}

	public String getExpansionFilePath() {
		return _expansionFilePath;
	}

	public boolean isExpansionFileDownloadInitialized() {
		return _expansionFileDownloadInitialized;
	}

	public int getMinZoomLevelUpdates() {
		return _minZoomLevelUpdates;
	}

	public String[] getPrices() {
		return _prices;
	}

	public boolean[] getPurchases() {
		return _purchases;
	}

	public int[] getNumRemainingActions() {
		return _numRemainingActions;
	}

	public List<String> getRewardedVideosSucceeded() {
		return _rewardedVideosSucceeded;
	}

	public List<Integer> getTrimMemoryLevels() {
		return _trimMemoryLevels;
	}

	public int getCacheIndexModifications() {
		return _cacheIndexModifications;
	}

	public int getBackgroundThreadRuns() {
		return _backgroundThreadRuns;
	}
}
