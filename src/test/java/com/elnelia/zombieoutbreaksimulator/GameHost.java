/*
 * Test helpers that set up MainActivity's surroundings under Robolectric and reach into it. Tests
 * call installPlayServices and registerBilling before launch, because the activity looks for Play
 * services when it is created and binds billing later. After launch, bridge and game reach the
 * activity's private NativeBridge and the shadow that plays the native game. awaitSetup joins the
 * game's setup callback with the main-thread work it posts.
 */
package com.elnelia.zombieoutbreaksimulator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.elnelia.gamelib.ShadowNativeBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The device's part around MainActivity: Play services, the Play Store's billing service, the launch. */
final class GameHost {

	static void installPlayServices() {
		PackageInfo playServices = new PackageInfo();
		// The package name is enough for the activity's Play services check to pass;
		// MainActivityTest removes it to get the error dialog.
		playServices.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
	}

	static InAppBillingServiceStandIn registerBilling() {
		Application app = RuntimeEnvironment.getApplication();
		InAppBillingServiceStandIn billing = new InAppBillingServiceStandIn(app);
		Intent bind = new Intent(InAppBillingServiceStandIn.BIND_ACTION).setPackage(InAppBillingServiceStandIn.PACKAGE);
		// Binding an intent with the billing action and package now connects to the test billing
		// service instead of failing.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(InAppBillingServiceStandIn.PACKAGE, "InAppBillingService"), billing);
		// Returned so a test can set the responses billing gives.
		return billing;
	}

	/** Launches MainActivity to resumed. */
	static ActivityController<MainActivity> launch() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static NativeBridge bridge(MainActivity activity) {
		// Null when the activity stopped before creating the bridge, as when Play services are
		// missing.
		return ReflectionHelpers.getField(activity, "_nativeBridge");
	}

	static ShadowNativeBridge game(MainActivity activity) {
		// The shadow plays the native game and records what the bridge sends it.
		return Shadow.extract(bridge(activity));
	}

	/** Waits for the game's setup call and runs what it posted to the main thread. */
	static ShadowNativeBridge awaitSetup(MainActivity activity) throws InterruptedException {
		ShadowNativeBridge game = game(activity);
		game.awaitSetupComplete();
		// Without this idle, what the listener posts, such as creating the purchase manager, would
		// not have run yet.
		shadowOf(Looper.getMainLooper()).idle();
		return game;
	}
}
