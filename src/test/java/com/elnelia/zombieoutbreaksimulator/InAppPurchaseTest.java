/*
 * Drives the purchase manager through the bridge and through activity results. The responses of
 * the test billing service and hand-built result intents choose which path runs. Each test then
 * checks the toast, the game's prices, flags and counts, or the "IAPManager" preferences. Tests
 * launch the activity and wait for setup first, because the purchase manager only exists after it.
 */
package com.elnelia.zombieoutbreaksimulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.elnelia.gamelib.ShadowNativeBridge;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

	/**
	 * A fresh instance is created for each test, and tests set its billing-supported and
	 * buy-intent responses before buying.
	 */
	private InAppBillingServiceStandIn _billing;

	@Before
	public void setUp() {
		GameHost.installPlayServices();
		_billing = GameHost.registerBilling();
	}

	private static SharedPreferences preferences() {
		// The purchase manager's store; keys are "price.<product>", "purchased.<product>" and
		// "numremaining.actions.<type>".
		return RuntimeEnvironment.getApplication().getSharedPreferences("IAPManager", Context.MODE_PRIVATE);
	}

	private static MainActivity start() throws InterruptedException {
		MainActivity activity = GameHost.launch().get();
		GameHost.awaitSetup(activity);
		return activity;
	}

	/** The game asks to buy a product; the purchase manager waits 200 ms before it asks billing. */
	private static void purchaseFromGame(MainActivity activity, String productId) {
		GameHost.bridge(activity).initiatePurchase(productId);
		// Runs the delayed request, so billing has answered when this returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private static Intent purchaseResult(Object responseCode, String purchaseData) {
		Intent data = new Intent();
		// Intent extras keep their type, so the response code can be sent as an Integer, a Long,
		// the text of any other value, or left out when null.
		if (responseCode instanceof Integer) {
			data.putExtra("RESPONSE_CODE", (Integer) responseCode);
		} else if (responseCode instanceof Long) {
			data.putExtra("RESPONSE_CODE", (Long) responseCode);
		} else if (responseCode != null) {
			data.putExtra("RESPONSE_CODE", responseCode.toString());
		}
		data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
		// The signature is fixed; only the code and purchase data vary between tests.
		data.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		return data;
	}

	private static String resultToast(MainActivity activity, Object responseCode, String purchaseData) {
		ShadowToast.reset();
		// 1002 is the request code the buy intent is launched with, as the first test asserts.
		activity.onActivityResult(1002, Activity.RESULT_OK, purchaseResult(responseCode, purchaseData));
		// Null when no toast was shown.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void purchaseFromGameOpensBuyIntentAndGrantsNothingWithoutKey() throws Exception {
		// Stored before launch so the purchase manager loads them into the game at setup.
		preferences().edit().putString("price.settings", "1.99").putBoolean("purchased.maps.player.all", true)
				.putInt("numremaining.actions.mk82bombs", 3).commit();
		MainActivity activity = start();
		ShadowNativeBridge game = GameHost.game(activity);
		// "price.settings" lands in the sixth price slot and "purchased.maps.player.all" in the
		// fifth flag slot.
		assertEquals("1.99", game.getPrices()[5]);
		assertTrue(game.getPurchases()[4]);
		// Only the Mk82 bomb count was stored; the other three read as 10.
		assertArrayEquals(new int[] { 10, 10, 3, 10 }, game.getNumRemainingActions());
		// The one connection is the billing binding.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

		purchaseFromGame(activity, "settings");
		assertEquals(1002, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		// the placeholder key does not decode, so there is no key to verify with: the check throws
		try {
			resultToast(activity, 0, "{\"orderId\":\"1\",\"productId\":\"settings\"}");
			fail();
		} catch (NullPointerException e) {
			// The failed check leaves the game's settings flag unset.
			assertFalse(game.getPurchases()[5]);
		}
		assertFalse(preferences().getBoolean("purchased.settings", false));
	}

	@Test
	public void purchaseRefusedWhenBillingUnbound() throws Exception {
		// With the bind action unbindable, the purchase stops with the connection toast.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(InAppBillingServiceStandIn.BIND_ACTION);
		purchaseFromGame(start(), "settings");
		assertEquals("Unable to connect to the billing service.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purchaseRefusedWhenBillingUnsupported() throws Exception {
		_billing.setBillingSupportedResponse(3);
		purchaseFromGame(start(), "settings");
		assertEquals("Billing is not supported on this device.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyIntentErrorsAreReported() throws Exception {
		MainActivity activity = start();
		_billing.setBuyIntentResponse(7);
		purchaseFromGame(activity, "settings");
		// Response 7 has its own message; response 6 below gets the general one.
		assertEquals("You already own this item!\nTry restarting the app.", ShadowToast.getTextOfLatestToast());
		_billing.setBuyIntentResponse(6);
		purchaseFromGame(activity, "settings");
		assertEquals("An error occurred while creating the buy intent.", ShadowToast.getTextOfLatestToast());
		// Neither error launched a buy intent.
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void purchaseResultErrorsAreReported() throws Exception {
		MainActivity activity = start();
		String settings = "{\"orderId\":\"1\",\"productId\":\"settings\"}";

		ShadowToast.reset();
		// A cancelled result shows nothing, even with an OK code and valid data.
		activity.onActivityResult(1002, Activity.RESULT_CANCELED, purchaseResult(0, settings));
		assertEquals(0, ShadowToast.shownToastCount());
		// The response code is checked first, then missing data, then unparseable data, then the
		// product id.
		assertEquals("Error in purchase response code.", resultToast(activity, 6, settings));
		assertEquals("Error in null purchase response data.", resultToast(activity, 0, null));
		assertEquals("An error occurred while processing the purchase response.", resultToast(activity, 0, "{"));
		// An id that parses but is not one of the app's products is named in the message.
		assertEquals("Unrecognised product android.test.purchased",
				resultToast(activity, 0, "{\"orderId\":\"1\",\"productId\":\"android.test.purchased\"}"));
	}

	@Test
	public void responseCodeMissingIntegerLongOrOtherType() throws Exception {
		MainActivity activity = start();

		// no purchase data: a code read as OK gets as far as the data check
		assertEquals("Error in null purchase response data.", resultToast(activity, null, null));
		// Integer 6 fails at the code check before the missing data is reached.
		assertEquals("Error in purchase response code.", resultToast(activity, 6, null));
		// A Long code is read like an Integer: 0 passes and 6 fails.
		assertEquals("Error in null purchase response data.", resultToast(activity, 0L, null));
		assertEquals("Error in purchase response code.", resultToast(activity, 6L, null));
		// A String code fails even though its text is "0".
		assertEquals("Error in purchase response code.", resultToast(activity, "0", null));
	}

	@Test
	public void remainingActionsAreSavedByTypeAndOtherTypesRefused() throws Exception {
		NativeBridge bridge = GameHost.bridge(start());
		String[] keys = { "soldiers", "mk81bombs", "mk82bombs", "helicopters" };
		for (int type = 1; type <= 4; type++) {
			// Types 1 to 4 store 21 to 24.
			bridge.saveNumRemainingActions(type, 20 + type);
		}
		for (int type = 1; type <= 4; type++) {
			// Type n is stored under keys[n - 1], so type 1 is soldiers and type 4 helicopters.
			assertEquals(20 + type, preferences().getInt("numremaining.actions." + keys[type - 1], -1));
		}
		try {
			// Type 5 is outside the mapping and throws rather than being ignored.
			bridge.saveNumRemainingActions(5, 1);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Invalid action type 5", e.getMessage());
		}
	}
}
