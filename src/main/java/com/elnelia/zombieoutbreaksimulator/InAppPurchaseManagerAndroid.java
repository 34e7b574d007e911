/*
 * Sells and tracks in-app products through the Play in-app billing service, and keeps the native
 * game side (NativeBridge) in step with prices, ownership and remaining action counts. start()
 * must run first: it sets the shared fields, loads cached prices, purchase flags and action counts
 * from SharedPreferences, pushes them to the native side, then binds the billing service. When the
 * service connects and reports billing support, a background thread builds the verification key,
 * fetches prices, then fetches and verifies owned purchases, each step pushing results to the
 * native side and re-caching them. initiatePurchase() launches a buy intent whose result must be
 * forwarded to onActivityResult(), which verifies it, records ownership and reports analytics;
 * shutdown() unbinds.
 */
package com.elnelia.zombieoutbreaksimulator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manager for in-app purchases on Android.
 */
public class InAppPurchaseManagerAndroid
{
    /**
     * Needed to post toasts and delayed work to the UI thread and to launch the buy intent;
     * assigned in start(), so every other method depends on start() having run.
     */
    private Activity _activity;
    private Context _context;

    /**
     * Set when the service connects and cleared to null on disconnect; every billing call checks
     * for null first and logs or shows a toast instead of calling through.
     */
    private IInAppBillingService _inAppBillingService;
    private ServiceConnection _serviceConnection;

    /**
     * Only BILLING_RESPONSE_RESULT_ERROR (6) is used as a fallback by getResponseCodeFromBundle
     * when the code has an unexpected type; the other codes are compared against service
     * responses.
     */
    private final static int API_VERSION = 3;
    private final static int BILLING_RESPONSE_RESULT_OK = 0;
    private final static int BILLING_RESPONSE_RESULT_ERROR = 6;
    private final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Keys for the cached localized price strings; each pairs with one _price field and one
     * product id of the same suffix, and start() reads back exactly these keys.
     */
    private final static String _preferencesKeyPriceOnlineOfflineMaps = "price.maps.onlineoffline";
    private final static String _preferencesKeyPricePlayerAmericasMaps = "price.maps.player.americas";
    private final static String _preferencesKeyPricePlayerEuropeAfricaMaps = "price.maps.player.europeafrica";
    private final static String _preferencesKeyPricePlayerAsiaAusMaps = "price.maps.player.asiaaus";
    private final static String _preferencesKeyPricePlayerAllMaps = "price.maps.player.all";
    private final static String _preferencesKeyPriceOutbreakSettings = "price.settings";
    private final static String _preferencesKeyPriceUnlimitedActionSoldiers = "price.actions.soldiers";
    private final static String _preferencesKeyPriceUnlimitedActionMk81Bombs = "price.actions.mk81bombs";
    private final static String _preferencesKeyPriceUnlimitedActionMk82Bombs = "price.actions.mk82bombs";
    private final static String _preferencesKeyPriceUnlimitedActionHelicopters = "price.actions.helicopters";
    private final static String _preferencesKeyPriceUnlimitedActionsAll = "price.actions.all";
    private final static String _preferencesKeyPriceEverything = "price.everything";
    private final static String _preferencesKeyPriceTotalIndividual = "price.everything.value";
    /**
     * Keys for the cached ownership flags, written together by savePurchasedState() and read in
     * start().
     */
    private final static String _preferencesKeyPurchasedOnlineOfflineMaps = "purchased.maps.onlineoffline";
    private final static String _preferencesKeyPurchasedPlayerAmericasMaps = "purchased.maps.player.americas";
    private final static String _preferencesKeyPurchasedPlayerEuropeAfricaMaps = "purchased.maps.player.europeafrica";
    private final static String _preferencesKeyPurchasedPlayerAsiaAusMaps = "purchased.maps.player.asiaaus";
    private final static String _preferencesKeyPurchasedPlayerAllMaps = "purchased.maps.player.all";
    private final static String _preferencesKeyPurchasedOutbreakSettings = "purchased.settings";
    private final static String _preferencesKeyPurchasedUnlimitedActionSoldiers = "purchased.actions.soldiers";
    private final static String _preferencesKeyPurchasedUnlimitedActionMk81Bombs = "purchased.actions.mk81bombs";
    private final static String _preferencesKeyPurchasedUnlimitedActionMk82Bombs = "purchased.actions.mk82bombs";
    private final static String _preferencesKeyPurchasedUnlimitedActionHelicopters = "purchased.actions.helicopters";
    private final static String _preferencesKeyPurchasedUnlimitedActionsAll = "purchased.actions.all";
    private final static String _preferencesKeyPurchasedEverything = "purchased.everything";

    private NativeBridge _nativeBridge;
    private AppEventsLogger _facebookEventsLogger;

    private SharedPreferences _sharedPreferences;

    /**
     * Becomes true only when isBillingSupported returns 0; initiatePurchase() refuses to proceed
     * while it is false, and nothing shown resets it to false.
     */
    private boolean _billingSupported = false;
    /**
     * Built on the background fetch thread before fetchPurchases() runs; both fetchPurchases() and
     * onActivityResult() verify purchase signatures with it.
     */
    private PublicKey _publicKey;

    /**
     * Localized display strings taken from the SKU details "price" field; they stay empty until
     * fetched or loaded from the cache.
     */
    private String _priceOnlineOfflineMaps = "";
    private String _pricePlayerAmericasMaps = "";
    private String _pricePlayerEuropeAfricaMaps = "";
    private String _pricePlayerAsiaAusMaps = "";
    private String _pricePlayerAllMaps = "";
    private String _priceOutbreakSettings = "";
    private String _priceUnlimitedActionSoldiers = "";
    private String _priceUnlimitedActionMk81Bombs = "";
    private String _priceUnlimitedActionMk82Bombs = "";
    private String _priceUnlimitedActionHelicopters = "";
    private String _priceUnlimitedActionsAll = "";
    private String _priceEverything = "";
    private String _priceTotalIndividual = "";

    /**
     * Numeric prices in currency units and their currency codes, keyed by product id, used only
     * for analytics events; both maps are rebuilt from scratch on each successful price fetch.
     */
    private Map<String, Double> _productPrices = new HashMap<String, Double>();
    private Map<String, String> _productPriceCurrencies = new HashMap<String, String>();

    /**
     * Ownership flags: setPurchasedFlagForProductId() only ever sets them to true, and apart from
     * loading in start() no shown code sets them to false, so a flag cached as true stays true
     * across later fetches.
     */
    boolean _purchasedOnlineOfflineMaps = false;
    boolean _purchasedPlayerAmericasMaps = false;
    boolean _purchasedPlayerEuropeAfricaMaps = false;
    boolean _purchasedPlayerAsiaAusMaps = false;
    boolean _purchasedPlayerAllMaps = false;
    boolean _purchasedOutbreakSettings = false;
    boolean _purchasedUnlimitedActionSoldiers = false;
    boolean _purchasedUnlimitedActionMk81Bombs = false;
    boolean _purchasedUnlimitedActionMk82Bombs = false;
    boolean _purchasedUnlimitedActionHelicopters = false;
    boolean _purchasedUnlimitedActionsAll = false;
    boolean _purchasedEverything = false;

    /**
     * Starting counts used by start() when no remaining count has been saved for that action yet.
     */
    private static final int _numInitialActionSoldiers = 10;
    private static final int _numInitialActionMk81Bombs = 10;
    private static final int _numInitialActionMk82Bombs = 10;
    private static final int _numInitialActionHelicopters = 10;

    /**
     * Keys for remaining action counts; saveNumRemainingActions() writes them and start() reads
     * them, falling back to the initial counts above.
     */
    private static final String _preferencesKeyNumRemainingActionSoldiers = "numremaining.actions.soldiers";
    private static final String _preferencesKeyNumRemainingActionMk81Bombs = "numremaining.actions.mk81bombs";
    private static final String _preferencesKeyNumRemainingActionMk82Bombs = "numremaining.actions.mk82bombs";
    private static final String _preferencesKeyNumRemainingActionHelicopters = "numremaining.actions.helicopters";

    /**
     * May be called off the UI thread (from the binder result path or a public caller), so the
     * toast is posted through runOnUiThread rather than shown directly.
     */
    private void displayErrorMessage(final String message)
    {
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs on the background fetch thread. Queries SKU details for every product id, copies each
     * localized price string into its field, records numeric price and currency per id, then
     * pushes the strings to the native side and caches them. A non-OK response changes nothing;
     * remote and JSON errors are only logged, leaving earlier or cached values in place.
     */
    private void fetchPrices()
    {
        try {
            if (_inAppBillingService == null) {
                Log.e("IAP Manager", "Unable to fetch prices as in-app billing service has disconnected");
            }
            else {
                // These ids must match the branches below and setPurchasedFlagForProductId();
                // "everything.value" is priced for display only and has no ownership flag, so
                // setPurchasedFlagForProductId() treats it as unrecognised.
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add("maps.onlineoffline");
                skuList.add("maps.player.americas");
                skuList.add("maps.player.europeafrica");
                skuList.add("maps.player.asiaaus");
                skuList.add("maps.player.all");
                skuList.add("settings");
                skuList.add("actions.soldiers");
                skuList.add("actions.mk81bombs");
                skuList.add("actions.mk82bombs");
                skuList.add("actions.helicopters");
                skuList.add("actions.all");
                skuList.add("everything");
                skuList.add("everything.value");

                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skuList);

                // Blocking remote call, which is why fetchPrices() is run from a worker thread
                // rather than the UI thread.
                Bundle skuDetails = _inAppBillingService.getSkuDetails(
                        API_VERSION, _context.getPackageName(), "inapp", query);

                int response = getResponseCodeFromBundle(skuDetails);

                if (response == BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    // Cleared before refilling, so any product missing from this response loses
                    // its numeric price and getProductPrice() returns 0.0 for it afterwards.
                    _productPrices.clear();
                    _productPriceCurrencies.clear();

                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);

                        // optString returns an empty string for a missing key rather than
                        // throwing, so a detail entry without a productId matches no branch and is
                        // stored under the key "".
                        String productId = object.optString("productId");
                        String price = object.optString("price");

                        // An id matching no branch leaves every string field unchanged but still
                        // gets entries in the numeric price and currency maps below.
                        if (productId.equals("maps.onlineoffline"))
                            _priceOnlineOfflineMaps = price;
                        else if (productId.equals("maps.player.americas"))
                            _pricePlayerAmericasMaps = price;
                        else if (productId.equals("maps.player.europeafrica"))
                            _pricePlayerEuropeAfricaMaps = price;
                        else if (productId.equals("maps.player.asiaaus"))
                            _pricePlayerAsiaAusMaps = price;
                        else if (productId.equals("maps.player.all"))
                            _pricePlayerAllMaps = price;
                        else if (productId.equals("settings"))
                            _priceOutbreakSettings = price;
                        else if (productId.equals("actions.soldiers"))
                            _priceUnlimitedActionSoldiers = price;
                        else if (productId.equals("actions.mk81bombs"))
                            _priceUnlimitedActionMk81Bombs = price;
                        else if (productId.equals("actions.mk82bombs"))
                            _priceUnlimitedActionMk82Bombs = price;
                        else if (productId.equals("actions.helicopters"))
                            _priceUnlimitedActionHelicopters = price;
                        else if (productId.equals("actions.all"))
                            _priceUnlimitedActionsAll = price;
                        else if (productId.equals("everything"))
                            _priceEverything = price;
                        else if (productId.equals("everything.value"))
                            _priceTotalIndividual = price;

                        // Micros are millionths of the currency unit: 1990000 becomes 1.99.
                        // optLong returns 0 when the field is absent, giving a price of 0.0.
                        long priceMicros = object.optLong("price_amount_micros");
                        _productPrices.put(productId, priceMicros / 1000000.0);

                        String currencyCode = object.optString("price_currency_code");
                        _productPriceCurrencies.put(productId, currencyCode);
                    }

                    // The native side is updated before the cache is written; the cached copy is
                    // what start() shows on the next launch before the service connects.
                    updateNativeIAPPrices();

                    SharedPreferences.Editor editor = _sharedPreferences.edit();

                    editor.putString(_preferencesKeyPriceOnlineOfflineMaps, _priceOnlineOfflineMaps);
                    editor.putString(_preferencesKeyPricePlayerAmericasMaps, _pricePlayerAmericasMaps);
                    editor.putString(_preferencesKeyPricePlayerEuropeAfricaMaps, _pricePlayerEuropeAfricaMaps);
                    editor.putString(_preferencesKeyPricePlayerAsiaAusMaps, _pricePlayerAsiaAusMaps);
                    editor.putString(_preferencesKeyPricePlayerAllMaps, _pricePlayerAllMaps);
                    editor.putString(_preferencesKeyPriceOutbreakSettings, _priceOutbreakSettings);
                    editor.putString(_preferencesKeyPriceUnlimitedActionSoldiers, _priceUnlimitedActionSoldiers);
                    editor.putString(_preferencesKeyPriceUnlimitedActionMk81Bombs, _priceUnlimitedActionMk81Bombs);
                    editor.putString(_preferencesKeyPriceUnlimitedActionMk82Bombs, _priceUnlimitedActionMk82Bombs);
                    editor.putString(_preferencesKeyPriceUnlimitedActionHelicopters, _priceUnlimitedActionHelicopters);
                    editor.putString(_preferencesKeyPriceUnlimitedActionsAll, _priceUnlimitedActionsAll);
                    editor.putString(_preferencesKeyPriceEverything, _priceEverything);
                    editor.putString(_preferencesKeyPriceTotalIndividual, _priceTotalIndividual);

                    // apply() writes the preferences asynchronously and does not report failure.
                    editor.apply();
                }
            }
        }
        catch (RemoteException e) {
            Log.e("IAP Manager", "Exception retrieving prices: " + e.getMessage());
        }
        catch (JSONException e) {
            Log.e("IAP Manager", "Exception retrieving prices: " + e.getMessage());
        }
    }

    /**
     * Called from onServiceConnected, which runs on the main thread, so the blocking billing
     * queries move to a new thread; each reconnection starts another thread.
     */
    private void fetchPricesAndPurchases()
    {
        // This is a network call; don't run it on the main UI thread.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                // The key must exist before fetchPurchases() verifies signatures; if
                // generatePublicKey throws, the exception ends this thread before prices or
                // purchases are fetched.
                _publicKey = generatePublicKey("BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER");
                // Prices are fetched before purchases, so the native side receives prices first.
                fetchPrices();
                fetchPurchases();
            }
        });

        thread.start();
    }

    /**
     * Asks the service for owned products and walks three parallel lists (ids, purchase JSON,
     * signatures). Each product whose signature verifies gets its flag set; afterwards all flags
     * are pushed to the native side and cached. A non-OK response or any null list stops before
     * touching flags, and a remote error is only logged.
     */
    private void fetchPurchases()
    {
        try {
            if (_inAppBillingService == null) {
                Log.e("IAP Manager", "Unable to fetch purchases as in-app billing service has disconnected");
            }
            else {
                // The null argument is the continuation token, so this asks for the first set of
                // owned items.
                Bundle ownedItems = _inAppBillingService.getPurchases(
                        API_VERSION, _context.getPackageName(), "inapp", null);

                int response = getResponseCodeFromBundle(ownedItems);

                if (response != BILLING_RESPONSE_RESULT_OK) {
                    Log.i("IAP Manager", "Error fetching purchases: " + response);
                }
                else {
                    ArrayList<String> ownedProductIds =  ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    if (ownedProductIds == null) {
                        Log.i("IAP Manager", "getPurchases() returned null owned products");
                    }
                    else {
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        if (purchaseDataList == null) {
                            Log.i("IAP Manager", "getPurchases() returned null purchases data");
                        }
                        else {

                            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            if (signatureList == null) {
                                Log.i("IAP Manager", "getPurchases() returned null data signatures");
                            }
                            else {
                                // Index i refers to the same purchase in all three lists; the loop
                                // length comes from the purchase data list.
                                for (int i = 0; i < purchaseDataList.size(); ++i) {
                                    String productId = ownedProductIds.get(i);
                                    String purchaseData = purchaseDataList.get(i);
                                    String signature = signatureList.get(i);

                                    Log.i("IAP Manager", "Own " + productId);

                                    // Ignore this test product - it will forever reside
                                    // in our "purchased" state!
                                    if (!productId.equals("android.test.purchased")) {
                                        // A purchase that fails verification is skipped without
                                        // affecting the rest of the loop.
                                        if (!verifySignature(_publicKey, purchaseData, signature)) {
                                            Log.i("IAP Manager", "- signature does not match");
                                        }
                                        else {
                                            // Unrecognised ids, including "everything.value", are
                                            // logged and otherwise ignored.
                                            if (!setPurchasedFlagForProductId(productId)) {
                                                Log.i("IAP Manager", "- unrecognized product");
                                            }
                                        }
                                    }
                                }

                                // Runs even when no flag changed, so flags loaded from the cache
                                // in start() are re-pushed and re-saved unchanged.
                                updateNativeIAPPurchases();
                                savePurchasedState();
                            }
                        }
                    }
                }
            }
        }
        catch (RemoteException e) {
            Log.e("IAP Manager", "Exception retrieving purchases: " + e.getMessage());
        }
    }

    /**
     * Decodes a Base64 X.509 (SubjectPublicKeyInfo) encoding into an RSA public key. A missing RSA
     * provider is rethrown as RuntimeException and a malformed key as IllegalArgumentException, so
     * callers get either a key or an unchecked exception, never null.
     */
    private static PublicKey generatePublicKey(String encodedPublicKey)
    {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        catch (InvalidKeySpecException e) {
            Log.e("IAP Manager", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns 0.0 for ids that have no fetched numeric price, including before the first
     * successful price fetch, so analytics events then report a zero value.
     */
    private double getProductPrice(String productId)
    {
        double price = 0.0;

        Double p = _productPrices.get(productId);

        if (p != null)
            price = p.doubleValue();

        return price;
    }

    /**
     * Returns an empty string for ids without a fetched currency code, mirroring
     * getProductPrice().
     */
    private String getProductPriceCurrency(String productId)
    {
        String currency = "";

        String c = _productPriceCurrencies.get(productId);

        if (c != null)
            currency = c;

        return currency;
    }

    /**
     * The service may store RESPONSE_CODE as an Integer or a Long, so both are narrowed to int: a
     * Long 7 yields 7, the already-owned code. A missing code is treated as OK, and any other type
     * falls back to error code 6.
     */
    private int getResponseCodeFromBundle(Bundle bundle)
    {
        int result = BILLING_RESPONSE_RESULT_ERROR;
        Object responseCode = bundle.get("RESPONSE_CODE");

        if (responseCode == null) {
            // The response code can be missing even if everything is otherwise OK.
            Log.i("IAP Manager", "Bundle with null response code, assuming OK (known issue)");
            result = BILLING_RESPONSE_RESULT_OK;
        }
        else if (responseCode instanceof Integer) {
            result = (Integer)responseCode;
        }
        else if (responseCode instanceof Long) {
            result = (int)((Long)responseCode).longValue();
        }
        else {
            Log.i("IAP Manager", "Unexpected type for bundle response code: " + responseCode.getClass().getName());
        }

        return result;
    }

    /**
     * Runs on the UI thread after the delay set in initiatePurchase(). Requests a buy intent with
     * an empty developer payload and launches it; the result arrives later through
     * onActivityResult(). Every failure path shows a toast, and code 7 gets its own message
     * telling the user they already own the item.
     */
    private void initiatePurchaseProcess(String productId)
    {
        try {
            if (_inAppBillingService == null) {
                displayErrorMessage("Unable to connect to the billing service. " +
                        "Try restarting the app.");

                Log.e("IAP Manager", "The _inAppBillingService is null in initiatePurchaseProcess()");
            }
            else {
                Bundle buyIntentBundle = _inAppBillingService.getBuyIntent(
                        API_VERSION, _context.getPackageName(), productId, "inapp", "");

                int response = getResponseCodeFromBundle(buyIntentBundle);

                if (response != BILLING_RESPONSE_RESULT_OK) {
                    if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                        displayErrorMessage("You already own this item!\nTry restarting the app.");
                    }
                    else {
                        displayErrorMessage("An error occurred while creating the buy intent.");
                    }

                    Log.i("IAP Manager", "getBuyIntent response code: " + response);
                }
                else {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                    // Request code 1002 must match the check in onActivityResult(); the zeros are
                    // the flags mask, flags values and extra flags.
                    _activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1002, new Intent(), 0, 0, 0);
                }
            }
        }
        catch (RemoteException e) {
            displayErrorMessage("An error occurred while making the purchase.");
            Log.e("IAP Manager", "Exception while making the purchase: " + e.getMessage());
        }
        catch (IntentSender.SendIntentException e) {
            displayErrorMessage("An error occurred while making the purchase.");
            Log.e("IAP Manager", "Exception while making the purchase: " + e.getMessage());
        }
    }

    /**
     * Reports the purchase to the Facebook App Events logger with the numeric price and currency
     * from the fetched maps, so the value is 0.0 and the currency empty when prices were never
     * fetched.
     */
    private void logFacebookPurchaseEvent(String productId)
    {
        double price = getProductPrice(productId);
        String currency = getProductPriceCurrency(productId);

        Bundle bundle = new Bundle();

        bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "iap");
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId);

        _facebookEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, price, bundle);
    }

    // Reports the purchase to Google Analytics as an ecommerce event.
    private void logGooglePurchaseEvent(String transactionId, String productId)
    {
        // Uses the same cached numeric price and currency as the Facebook event, with the same 0.0
        // and empty fallbacks.
        double price = getProductPrice(productId);
        String currency = getProductPriceCurrency(productId);

        // General product data
        Product product = new Product()
                .setId(productId)
                .setName(productId)
                .setCategory("iap")
                .setPrice(price)
                .setQuantity(1);

        // Purchase-specific data
        ProductAction action = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(transactionId)
                .setTransactionAffiliation("Google Play")
                .setTransactionRevenue(price);

        // The event hit carries the purchase action and product, so analytics records it as an
        // ecommerce transaction with revenue equal to the single unit's price.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setProductAction(action)
                .addProduct(product)
                .setCategory("transaction")
                .setAction("purchase");

        // A new tracker is created on every call, using the property id supplied by Common.
        Tracker tracker = GoogleAnalytics.getInstance(_context)
                .newTracker(Common.getGoogleAnalyticsPropertyId());

        // "&cu" is the Analytics currency-code field, so revenue is interpreted in the product's
        // own currency rather than the tracker default.
        tracker.set("&cu", currency);
        tracker.send(builder.build());
    }

    /**
     * Writes all twelve ownership flags at once under the keys start() reads, so the cache always
     * reflects the full in-memory state after any change.
     */
    private void savePurchasedState()
    {
        SharedPreferences.Editor editor = _sharedPreferences.edit();

        editor.putBoolean(_preferencesKeyPurchasedOnlineOfflineMaps, _purchasedOnlineOfflineMaps);
        editor.putBoolean(_preferencesKeyPurchasedPlayerAmericasMaps, _purchasedPlayerAmericasMaps);
        editor.putBoolean(_preferencesKeyPurchasedPlayerEuropeAfricaMaps, _purchasedPlayerEuropeAfricaMaps);
        editor.putBoolean(_preferencesKeyPurchasedPlayerAsiaAusMaps, _purchasedPlayerAsiaAusMaps);
        editor.putBoolean(_preferencesKeyPurchasedPlayerAllMaps, _purchasedPlayerAllMaps);
        editor.putBoolean(_preferencesKeyPurchasedOutbreakSettings, _purchasedOutbreakSettings);
        editor.putBoolean(_preferencesKeyPurchasedUnlimitedActionSoldiers, _purchasedUnlimitedActionSoldiers);
        editor.putBoolean(_preferencesKeyPurchasedUnlimitedActionMk81Bombs, _purchasedUnlimitedActionMk81Bombs);
        editor.putBoolean(_preferencesKeyPurchasedUnlimitedActionMk82Bombs, _purchasedUnlimitedActionMk82Bombs);
        editor.putBoolean(_preferencesKeyPurchasedUnlimitedActionHelicopters, _purchasedUnlimitedActionHelicopters);
        editor.putBoolean(_preferencesKeyPurchasedUnlimitedActionsAll, _purchasedUnlimitedActionsAll);
        editor.putBoolean(_preferencesKeyPurchasedEverything, _purchasedEverything);

        editor.apply();
    }

    /**
     * Maps a product id to its ownership flag and sets that flag to true; the chained assignment
     * also marks the id as recognised. It returns false, changing nothing, for "everything.value",
     * the test product and unknown ids. Buying "everything" sets only its own flag; the other
     * flags are left as they were.
     */
    private boolean setPurchasedFlagForProductId(String productId)
    {
        boolean productIdRecognised = false;

        if (productId.equals("maps.onlineoffline")) {
            _purchasedOnlineOfflineMaps = productIdRecognised = true;
        }
        else if (productId.equals("maps.player.americas")) {
            _purchasedPlayerAmericasMaps = productIdRecognised = true;
        }
        else if (productId.equals("maps.player.europeafrica")) {
            _purchasedPlayerEuropeAfricaMaps = productIdRecognised = true;
        }
        else if (productId.equals("maps.player.asiaaus")) {
            _purchasedPlayerAsiaAusMaps = productIdRecognised = true;
        }
        else if (productId.equals("maps.player.all")) {
            _purchasedPlayerAllMaps = productIdRecognised = true;
        }
        else if (productId.equals("settings")) {
            _purchasedOutbreakSettings = productIdRecognised = true;
        }
        else if (productId.equals("actions.soldiers")) {
            _purchasedUnlimitedActionSoldiers = productIdRecognised = true;
        }
        else if (productId.equals("actions.mk81bombs")) {
            _purchasedUnlimitedActionMk81Bombs = productIdRecognised = true;
        }
        else if (productId.equals("actions.mk82bombs")) {
            _purchasedUnlimitedActionMk82Bombs = productIdRecognised = true;
        }
        else if (productId.equals("actions.helicopters")) {
            _purchasedUnlimitedActionHelicopters = productIdRecognised = true;
        }
        else if (productId.equals("actions.all")) {
            _purchasedUnlimitedActionsAll = productIdRecognised = true;
        }
        else if (productId.equals("everything")) {
            _purchasedEverything = productIdRecognised = true;
        }

        return productIdRecognised;
    }

    /**
     * Arguments are positional strings, so their order must match NativeBridge.updateIAPPrices
     * exactly; reordering would silently show prices against the wrong products.
     */
    private void updateNativeIAPPrices()
    {
        _nativeBridge.updateIAPPrices(
                _priceOnlineOfflineMaps,
                _pricePlayerAmericasMaps,
                _pricePlayerEuropeAfricaMaps,
                _pricePlayerAsiaAusMaps,
                _pricePlayerAllMaps,
                _priceOutbreakSettings,
                _priceUnlimitedActionSoldiers,
                _priceUnlimitedActionMk81Bombs,
                _priceUnlimitedActionMk82Bombs,
                _priceUnlimitedActionHelicopters,
                _priceUnlimitedActionsAll,
                _priceEverything,
                _priceTotalIndividual);
    }

    /**
     * Positional booleans again: the order must match NativeBridge.updateIAPPurchases or ownership
     * would be reported for the wrong products.
     */
    private void updateNativeIAPPurchases()
    {
        _nativeBridge.updateIAPPurchases(
                _purchasedOnlineOfflineMaps,
                _purchasedPlayerAmericasMaps,
                _purchasedPlayerEuropeAfricaMaps,
                _purchasedPlayerAsiaAusMaps,
                _purchasedPlayerAllMaps,
                _purchasedOutbreakSettings,
                _purchasedUnlimitedActionSoldiers,
                _purchasedUnlimitedActionMk81Bombs,
                _purchasedUnlimitedActionMk82Bombs,
                _purchasedUnlimitedActionHelicopters,
                _purchasedUnlimitedActionsAll,
                _purchasedEverything);
    }

    /**
     * Checks an RSA signature with SHA-1 over the purchase JSON's bytes, the signature arriving
     * Base64-encoded. A failed check or a missing algorithm, invalid key or signature error is
     * logged and returns false instead of throwing.
     */
    private static boolean verifySignature(PublicKey publicKey, String signedData, String signature)
    {
        boolean verified = false;

        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
                Log.e("IAP Manager", "Signature verification failed.");
            else
                verified = true;
        }
        catch (NoSuchAlgorithmException e) {
            Log.e("IAP Manager", "NoSuchAlgorithmException.");
        }
        catch (InvalidKeyException e) {
            Log.e("IAP Manager", "Invalid key specification.");
        }
        catch (SignatureException e) {
            Log.e("IAP Manager", "Signature exception.");
        }

        return verified;
    }

    /**
     * Public entry for buying a product. It checks the service connection and billing support
     * first and shows a toast if either is missing. Otherwise it hops to the UI thread and
     * schedules initiatePurchaseProcess() 200 ms later.
     */
    public void initiatePurchase(final String productId)
    {
        Log.i("IAP Manager", "Initiating purchase of " + productId);

        if (_inAppBillingService == null) {
            displayErrorMessage("Unable to connect to the billing service.");
        }
        else if (!_billingSupported) {
            displayErrorMessage("Billing is not supported on this device.");
        }
        else {
            _activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    // The no-argument Handler binds to the current thread's looper, which is why
                    // it is created inside the UI-thread runnable: the delayed task then runs on
                    // the main thread.
                    new Handler().postDelayed(
                            new Runnable()
                            {
                                @Override
                                public void run() {
                                    initiatePurchaseProcess(productId);
                                }
                            },
                            200);
                }
            });
        }
    }

    /**
     * Must be forwarded from the activity. Ignores request codes other than 1002. A cancelled or
     * non-OK result is only logged, and a bad response code or missing purchase data shows a
     * toast. On an accepted purchase it sets the flag, pushes and caches ownership, then reports
     * to Facebook, Google Analytics and the app's own event log.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1002) {
            if (resultCode != Activity.RESULT_OK) {
                Log.i("IAP Manager", "Activity result not OK: " + resultCode);
            }
            else {
                // getExtras() holds the same RESPONSE_CODE layout as the service bundles, so the
                // shared Integer/Long/missing handling applies here too.
                int response = getResponseCodeFromBundle(data.getExtras());

                if (response != BILLING_RESPONSE_RESULT_OK) {
                    displayErrorMessage("Error in purchase response code.");
                }
                else {
                    String purchaseDataString = data.getStringExtra("INAPP_PURCHASE_DATA");

                    if (purchaseDataString == null) {
                        displayErrorMessage("Error in null purchase response data.");
                    }
                    else {
                        String orderId;
                        String productId;

                        try {
                            JSONObject object = new JSONObject(purchaseDataString);

                            orderId = object.optString("orderId");
                            // optString yields an empty string for a missing field, so an absent
                            // productId falls through to the "Unrecognised product" toast rather
                            // than throwing.
                            productId = object.optString("productId");
                        }
                        catch (JSONException e) {
                            displayErrorMessage("An error occurred while processing " +
                                    "the purchase response.");

                            Log.e("IAP Manager", "Exception while parsing JSON response: " +
                                    e.getMessage());

                            // Returns before any state changes, so a response that fails to parse
                            // leaves flags, cache and analytics untouched.
                            return;
                        }

                        Log.i("IAP Manager", "Checking signature for " + productId);
                        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                        if ((productId.equals("android.test.purchased")) ||
                            (verifySignature(_publicKey, purchaseDataString, signature))) {
                            Log.i("IAP Manager", "Successfully purchased " + productId);

                            // The flag is set before the native push and save, so both calls see
                            // the new ownership.
                            if (!setPurchasedFlagForProductId(productId)) {
                                displayErrorMessage("Unrecognised product " + productId);
                            }
                            else {
                                updateNativeIAPPurchases();
                                savePurchasedState();
                                logFacebookPurchaseEvent(productId);
                                logGooglePurchaseEvent(orderId, productId);
                                MainActivity.logAnalyticsEvent("iap", productId);
                            }
                        }
                        else {
                            displayErrorMessage("Invalid signature for " + productId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the remaining count for one action type (1 soldiers, 2 Mk81 bombs, 3 Mk82 bombs, 4
     * helicopters). Any other type throws before apply(), so nothing is written. start() reads
     * these counts back on the next launch.
     */
    public void saveNumRemainingActions(int type, int numRemaining)
    {
        SharedPreferences.Editor editor = _sharedPreferences.edit();

        // Action types: 1 soldiers, 2 Mk81 bombs, 3 Mk82 bombs, 4 helicopters
        switch (type) {
            case 1:
                editor.putInt(_preferencesKeyNumRemainingActionSoldiers, numRemaining);
                break;
            case 2:
                editor.putInt(_preferencesKeyNumRemainingActionMk81Bombs, numRemaining);
                break;
            case 3:
                editor.putInt(_preferencesKeyNumRemainingActionMk82Bombs, numRemaining);
                break;
            case 4:
                editor.putInt(_preferencesKeyNumRemainingActionHelicopters, numRemaining);
                break;
            default:
                throw new RuntimeException("Invalid action type " + type);
        }

        editor.apply();
    }

    /**
     * Unbinds only while a service reference is held; after the disconnect callback has nulled it,
     * unbindService is skipped.
     */
    public void shutdown()
    {
        if (_inAppBillingService != null) {
            _context.unbindService(_serviceConnection);
        }
    }

    /**
     * Must be called before any other method, since it sets the activity, context, bridge and
     * preferences they all use. Cached values reach the native side before binding, so prices and
     * ownership are available even if the service never connects. Binding comes last, so the
     * connection callback always finds the fields set.
     */
    public void start(Activity activity, Context context, NativeBridge nativeBridge)
    {
        _activity = activity;
        _context = context;
        _nativeBridge = nativeBridge;
        _facebookEventsLogger = AppEventsLogger.newLogger(context, Common.getFacebookAppId());

        // Load the cached prices - we can't access them through the IInAppBillingService
        // until later.
        _sharedPreferences = _context.getSharedPreferences("IAPManager", Context.MODE_PRIVATE);

        // An empty default means no price has ever been cached for that product.
        _priceOnlineOfflineMaps = _sharedPreferences.getString(_preferencesKeyPriceOnlineOfflineMaps, "");
        _pricePlayerAmericasMaps = _sharedPreferences.getString(_preferencesKeyPricePlayerAmericasMaps, "");
        _pricePlayerEuropeAfricaMaps = _sharedPreferences.getString(_preferencesKeyPricePlayerEuropeAfricaMaps, "");
        _pricePlayerAsiaAusMaps = _sharedPreferences.getString(_preferencesKeyPricePlayerAsiaAusMaps, "");
        _pricePlayerAllMaps = _sharedPreferences.getString(_preferencesKeyPricePlayerAllMaps, "");
        _priceOutbreakSettings = _sharedPreferences.getString(_preferencesKeyPriceOutbreakSettings, "");
        _priceUnlimitedActionSoldiers = _sharedPreferences.getString(_preferencesKeyPriceUnlimitedActionSoldiers, "");
        _priceUnlimitedActionMk81Bombs = _sharedPreferences.getString(_preferencesKeyPriceUnlimitedActionMk81Bombs, "");
        _priceUnlimitedActionMk82Bombs = _sharedPreferences.getString(_preferencesKeyPriceUnlimitedActionMk82Bombs, "");
        _priceUnlimitedActionHelicopters = _sharedPreferences.getString(_preferencesKeyPriceUnlimitedActionHelicopters, "");
        _priceUnlimitedActionsAll = _sharedPreferences.getString(_preferencesKeyPriceUnlimitedActionsAll, "");
        _priceEverything = _sharedPreferences.getString(_preferencesKeyPriceEverything, "");
        _priceTotalIndividual = _sharedPreferences.getString(_preferencesKeyPriceTotalIndividual, "");

        // Pushes the cached (possibly empty) prices now; fetchPrices() replaces them once the
        // service answers.
        updateNativeIAPPrices();

        // Initialize purchase states from cache
        _purchasedOnlineOfflineMaps = _sharedPreferences.getBoolean(_preferencesKeyPurchasedOnlineOfflineMaps, false);
        _purchasedPlayerAmericasMaps = _sharedPreferences.getBoolean(_preferencesKeyPurchasedPlayerAmericasMaps, false);
        _purchasedPlayerEuropeAfricaMaps = _sharedPreferences.getBoolean(_preferencesKeyPurchasedPlayerEuropeAfricaMaps, false);
        _purchasedPlayerAsiaAusMaps = _sharedPreferences.getBoolean(_preferencesKeyPurchasedPlayerAsiaAusMaps, false);
        _purchasedPlayerAllMaps = _sharedPreferences.getBoolean(_preferencesKeyPurchasedPlayerAllMaps, false);
        _purchasedOutbreakSettings = _sharedPreferences.getBoolean(_preferencesKeyPurchasedOutbreakSettings, false);
        _purchasedUnlimitedActionSoldiers = _sharedPreferences.getBoolean(_preferencesKeyPurchasedUnlimitedActionSoldiers, false);
        _purchasedUnlimitedActionMk81Bombs = _sharedPreferences.getBoolean(_preferencesKeyPurchasedUnlimitedActionMk81Bombs, false);
        _purchasedUnlimitedActionMk82Bombs = _sharedPreferences.getBoolean(_preferencesKeyPurchasedUnlimitedActionMk82Bombs, false);
        _purchasedUnlimitedActionHelicopters = _sharedPreferences.getBoolean(_preferencesKeyPurchasedUnlimitedActionHelicopters, false);
        _purchasedUnlimitedActionsAll = _sharedPreferences.getBoolean(_preferencesKeyPurchasedUnlimitedActionsAll, false);
        _purchasedEverything = _sharedPreferences.getBoolean(_preferencesKeyPurchasedEverything, false);

        // Pushed from the cache so previously bought content is unlocked immediately, before the
        // service confirms ownership.
        updateNativeIAPPurchases();

        // Initialize action quantities from cache
        int numRemainingActionSoldiers =
                _sharedPreferences.getInt(_preferencesKeyNumRemainingActionSoldiers, _numInitialActionSoldiers);

        int numRemainingActionMk81Bombs =
                _sharedPreferences.getInt(_preferencesKeyNumRemainingActionMk81Bombs, _numInitialActionMk81Bombs);

        int numRemainingActionMk82Bombs =
                _sharedPreferences.getInt(_preferencesKeyNumRemainingActionMk82Bombs, _numInitialActionMk82Bombs);

        int numRemainingActionHelicopters =
                _sharedPreferences.getInt(_preferencesKeyNumRemainingActionHelicopters, _numInitialActionHelicopters);

        // Remaining counts come from the cache, or 10 each on first launch, and are passed
        // straight to the native side without any billing involvement.
        _nativeBridge.setNumRemainingActions(
                numRemainingActionSoldiers,
                numRemainingActionMk81Bombs,
                numRemainingActionMk82Bombs,
                numRemainingActionHelicopters);

        // Callbacks for the bound billing service; they run on the main thread, so
        // onServiceConnected hands the slow queries to fetchPricesAndPurchases().
        _serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                _inAppBillingService = IInAppBillingService.Stub.asInterface(service);

                try {
                    // A result of 0 (OK) enables billing and starts the fetch; any other result
                    // leaves billing disabled and fetches nothing.
                    if (_inAppBillingService.isBillingSupported(
                            API_VERSION, _context.getPackageName(), "inapp") == 0) {

                        _billingSupported = true;
                        fetchPricesAndPurchases();
                    }
                }
                catch (RemoteException e) {
                    Log.e("IAP Manager", "Exception checking if billing is supported: " +
                            e.getMessage());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Only the reference is cleared; _billingSupported keeps its value, and a later
                // reconnection runs onServiceConnected again, which refetches.
                _inAppBillingService = null;
            }
        };

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");

        // Setting the package makes the intent explicit, which Android 5.0 and later require for
        // bindService.
        serviceIntent.setPackage("com.android.vending");

        // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected fires
        // later, asynchronously.
        _context.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
