/*
 * Exercises MainActivity end to end under Robolectric, with the native game played by
 * ShadowNativeBridge. Each test resets the ad SDK and installs Play services and billing, then
 * launches the activity and often waits for setup. It then checks one path: the window and
 * expansion-file state at creation, the missing Play services dialog, the licence check, the map
 * following the game's camera, rewarded videos, analytics, lifecycle forwarding, the menu, and the
 * maps cache index watcher. Log output, toasts and private fields read by reflection are what the
 * asserts inspect.
 */
package com.elnelia.zombieoutbreaksimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;

import com.elnelia.gamelib.ShadowNativeBridge;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.vending.expansion.downloader.Helpers;
import com.velneza.sdk.view.VelneZa;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The toast text shown when the licence check refuses; its presence shows the check ran.
	 */
	private static final String LICENCE_REFUSED = "License check failed (don't allow)";

	@Before
	public void setUp() {
		// Resets the ad SDK's static state so rewarded videos cached by one test do not carry over
		// to the next.
		VelneZa.destroy();
		GameHost.installPlayServices();
		GameHost.registerBilling();
	}

	private static MapView mapView(MainActivity activity) {
		return ReflectionHelpers.getField(activity, "_googleMapView");
	}

	private static boolean logged(String tag, String message) {
		// True when any line logged under the tag contains the text, not only on an exact match.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void launchBuildsFullScreenLandscapeGameOverHiddenSatelliteMap() {
		// The activity is only created, not started or resumed, and setup is not awaited, so the
		// checks cover what onCreate builds.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		ViewGroup layout = activity.findViewById(R.id.main_layout);
		// The map sits under the GL view and stays invisible until the game's setup completes.
		assertTrue(layout.getChildAt(0) instanceof MapView);
		assertTrue(layout.getChildAt(1) instanceof Cocos2dxGLSurfaceView);
		assertEquals(View.INVISIBLE, layout.getChildAt(0).getVisibility());
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapView(activity).getMap().getMapType());

		ShadowNativeBridge game = GameHost.game(activity);
		// The main expansion file name for version 7; with no such file on disk, the game is told
		// a download was started.
		String obb = "main.7." + activity.getPackageName() + ".obb";
		assertEquals(Helpers.generateSaveFileName(activity, obb), game.getExpansionFilePath());
		assertTrue(game.isExpansionFileDownloadInitialized());
		// Running the main looper delivers the licence result.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LICENCE_REFUSED, ShadowToast.getTextOfLatestToast());
		// The "ratememaybe" launch count goes up by one per launch.
		assertEquals(1, activity.getSharedPreferences("ratememaybe", Context.MODE_PRIVATE).getInt("launches", 0));
	}

	@Test
	public void missingPlayServicesShowsErrorDialogAndItsResultFinishes() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
		MainActivity activity = GameHost.launch().get();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// With Play services missing, onCreate builds no bridge, layout or purchase manager, and
		// the activity keeps running until the dialog's result arrives.
		assertNull(GameHost.bridge(activity));
		assertNull(activity.findViewById(R.id.main_layout));
		assertNull(activity._inAppPurchaseManager);
		assertFalse(activity.isFinishing());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's button starts an activity for result with request code 1001.
		assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		// A cancelled 1001 result finishes the activity.
		assertTrue(activity.isFinishing());
	}

	private static File expansionFile(long size) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The same path the activity checks: the main expansion file for version 7.
		File file = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 7)));
		file.getParentFile().mkdirs();
		try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
			// The file is only sized, since these tests vary nothing but its length.
			data.setLength(size);
		}
		return file;
	}

	@Test
	public void expansionFileOfExactSizeSkipsLicenceCheck() throws Exception {
		// At 22774528 bytes the file counts as complete: no download is started and the licence
		// check never runs.
		expansionFile(22774528L);
		MainActivity activity = GameHost.launch().get();

		assertFalse(GameHost.game(activity).isExpansionFileDownloadInitialized());
		assertFalse(logged("LicenseChecker", "Licence check"));
		assertFalse(ShadowToast.showedToast(LICENCE_REFUSED));
	}

	@Test
	public void expansionFileOfOtherSizeIsKeptAndLicenceChecked() throws Exception {
		// One byte short, the file counts as incomplete: a download is started and the licence
		// check runs, yet the file is kept.
		File file = expansionFile(22774527L);
		MainActivity activity = GameHost.launch().get();

		assertTrue(GameHost.game(activity).isExpansionFileDownloadInitialized());
		assertTrue(ShadowToast.showedToast(LICENCE_REFUSED));
		assertTrue(file.exists());
	}

	@Test
	public void setupCompleteShowsMapStartsPurchasesAndCachesRewardedVideos() throws Exception {
		MainActivity activity = GameHost.launch().get();
		ShadowNativeBridge game = GameHost.awaitSetup(activity);

		assertEquals(View.VISIBLE, mapView(activity).getVisibility());
		assertTrue(activity._inAppPurchaseManager != null);
		// All thirteen prices reached the game.
		assertEquals(13, game.getPrices().length);
		assertTrue(VelneZa.isRewardedVideoCached("settings"));
		assertTrue(VelneZa.isRewardedVideoCached("actions"));
	}

	@Test
	public void mapFollowsGameCameraEveryUpdate() throws Exception {
		MainActivity activity = GameHost.launch().get();
		ShadowNativeBridge game = GameHost.awaitSetup(activity);
		GoogleMap map = mapView(activity).getMap();
		View cocos = ReflectionHelpers.getField(activity, "_cocosSurfaceView");
		double halfWorld = 1 << 27;
		// The world is 2^28 units wide, and this is the radius of the Mercator sphere in those
		// units.
		double radius = (1 << 28) / (2 * Math.PI);
		float scale = 0.5f;
		// screen centre at world x = 3/4 (90 degrees east) and y = half - 2^25 (north)
		double offsetX = halfWorld + (1 << 26) - cocos.getWidth() / 2 / scale;
		// The offset is the view's top-left corner, so half the view in world units, height / 2 /
		// scale (width for x), is subtracted to put the screen centre at the target.
		double offsetY = halfWorld - (1 << 25) - cocos.getHeight() / 2 / scale;

		game.setCamera(true, offsetX, offsetY, scale);
		// Lets the map's periodic update run on the main thread; without the idle the camera would
		// not move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

		CameraPosition camera = map.getCameraPosition();
		// Scale 0.5 gives zoom 19 and scale 2 gives 21, which fits 20 + log2(scale). The centre x,
		// 2^27 + 2^26, is three quarters of 2^28, so longitude = 0.75 × 360 − 180 = 90.
		assertEquals(19.0f, camera.zoom, 1e-5f);
		assertEquals(90.0, camera.target.longitude, 1e-5);
		// The centre is 2^25 units north of the middle, and 2^25 / radius = π/4, so the latitude
		// is atan(sinh(π/4)) in degrees.
		assertEquals(Math.toDegrees(Math.atan(Math.sinh((1 << 25) / radius))), camera.target.latitude, 1e-5);

		// The offset alone now lies west and south of the middle, at four times the previous
		// scale.
		game.setCamera(true, halfWorld - (1 << 26), halfWorld + (1 << 25), 2.0f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(21.0f, map.getCameraPosition().zoom, 1e-5f);
		assertTrue(map.getCameraPosition().target.longitude < 0);
		assertTrue(map.getCameraPosition().target.latitude < 0);
	}

	@Test
	public void mapTellsMinZoomOnceAndStaysWhileInactiveOrUnscaled() throws Exception {
		MainActivity activity = GameHost.launch().get();
		ShadowNativeBridge game = GameHost.awaitSetup(activity);
		GoogleMap map = mapView(activity).getMap();
		CameraPosition start = map.getCameraPosition();

		// An inactive map and a zero scale are both ignored, so the camera stays where it started.
		game.setCamera(false, 1000.0, 1000.0, 1.0f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		game.setCamera(true, 1000.0, 1000.0, 0.0f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

		assertEquals(start, map.getCameraPosition());
		// The minimum zoom goes to the game once, however many updates run.
		assertEquals(1, game.getMinZoomLevelUpdates());
		// The game holds the map's own minimum zoom.
		assertEquals(map.getMinZoomLevel(), GameHost.bridge(activity).getGoogleMapMinZoomLevel(), 0f);
	}

	@Test
	public void completedRewardedVideoReachesGameUnderItsPlacement() throws Exception {
		MainActivity activity = GameHost.launch().get();
		ShadowNativeBridge game = GameHost.awaitSetup(activity);

		// The game receives each placement name in the order the videos completed.
		VelneZa.reportRewardedVideoCompleted("actions", 1, "reward");
		VelneZa.reportRewardedVideoCompleted("settings", 1, "reward");

		assertEquals(Arrays.asList("actions", "settings"), game.getRewardedVideosSucceeded());
	}

	@Test
	public void analyticsEventsBreadcrumbsSessionsAndAppEvents() {
		ActivityController<MainActivity> controller = GameHost.launch();
		// Launching alone starts the analytics session and activates app events.
		assertTrue(logged("FlurryAgent", "Session started"));
		assertTrue(logged("AppEvents", "activateApp"));

		MainActivity.logAnalyticsEvent("menu", "open");
		MainActivity.logCrittercismBreadcrumb("outbreak started");
		// An event goes to Google Analytics with its action and category, and to Flurry under
		// "category_action".
		assertTrue(logged("GAv4", "&ea=open, &ec=menu"));
		assertTrue(logged("FlurryAgent", "Event: menu_open"));
		assertTrue(logged("Crittercism", "Breadcrumb: outbreak started"));

		// Pausing and stopping close both again.
		controller.pause().stop();
		assertTrue(logged("AppEvents", "deactivateApp"));
		assertTrue(logged("FlurryAgent", "Session ended"));
	}

	@Test
	public void lifecycleReachesMapGameAndServices() throws Exception {
		ActivityController<MainActivity> controller = GameHost.launch();
		MainActivity activity = controller.get();
		ShadowNativeBridge game = GameHost.awaitSetup(activity);
		assertEquals("resumed", mapView(activity).getLifecycleState());
		// Resume makes the game's helper active, and the pause below makes it inactive.
		assertTrue(Cocos2dxHelper.isActive());

		controller.pause();
		assertFalse(Cocos2dxHelper.isActive());
		// Low memory goes to the map, while trim-memory levels go to the game.
		activity.onLowMemory();
		assertEquals("low memory", mapView(activity).getLifecycleState());
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
		assertEquals(Arrays.asList(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND), game.getTrimMemoryLevels());

		controller.stop().destroy();
		assertEquals("destroyed", mapView(activity).getLifecycleState());
		CameraPosition camera = mapView(activity).getMap().getCameraPosition();
		// After destroy, camera updates no longer reach the map.
		game.setCamera(true, 1000.0, 1000.0, 1.0f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(camera, mapView(activity).getMap().getCameraPosition());
		// Destroy unbinds the billing connection once and drops the cached rewarded videos.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertFalse(VelneZa.isRewardedVideoCached("settings"));
	}

	@Test
	public void optionsMenuInflatesMainMenu() {
		MainActivity activity = GameHost.launch().get();
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.main_layout)).getMenu();

		assertTrue(activity.onCreateOptionsMenu(menu));
		// The menu is accepted but gets no items.
		assertEquals(0, menu.size());
	}

	@Test
	public void mapsCacheIndexWriteReachesGame() throws Exception {
		// Created before launch, so the file already exists when the activity starts.
		File index = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "cache_its.m");
		index.createNewFile();
		ShadowNativeBridge game = GameHost.game(GameHost.launch().get());

		try (FileWriter writer = new FileWriter(index)) {
			writer.write("tile");
		}
		// The change arrives off the test thread, so this polls every 20 ms for up to about 2
		// seconds.
		for (int i = 0; i < 100 && game.getCacheIndexModifications() == 0; i++) {
			Thread.sleep(20);
		}
		assertTrue(game.getCacheIndexModifications() > 0);
	}
}
