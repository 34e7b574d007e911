/*
 * Stand-in for the Play Store's billing service. It answers unpaid: billing is supported, nothing is
 * owned, no product details are known, and a purchase gets a buy intent for the store's purchase
 * screen. Only a test's own call registers it for the billing bind intent or changes its answers.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;

	private final Context mContext;
	private int mBillingSupportedResponse = RESULT_OK;
	private int mBuyIntentResponse = RESULT_OK;

	public InAppBillingServiceStandIn(Context context) {
		mContext = context;
	}

	/** For a test: what isBillingSupported answers. */
	public void setBillingSupportedResponse(int responseCode) {
		mBillingSupportedResponse = responseCode;
	}

	/** For a test: the response code that getBuyIntent answers with; only 0 brings an intent. */
	public void setBuyIntentResponse(int responseCode) {
		mBuyIntentResponse = responseCode;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" at version 3 or later gets the set answer; "subs" gets 3 here, though the
		// Play Store serves subscriptions at version 3.
		return apiVersion >= 3 && "inapp".equals(type) ? mBillingSupportedResponse : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		// The asked-for SKUs are ignored and the list stays empty, where the Play Store would
		// describe each one it knows.
		Bundle response = response(RESULT_OK);
		response.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return response;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle response = response(mBuyIntentResponse);
		if (mBuyIntentResponse == RESULT_OK) {
			Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
					.setPackage(PACKAGE)
					.putExtra("packageName", packageName)
					.putExtra("sku", sku)
					.putExtra("developerPayload", developerPayload);
			response.putParcelable("BUY_INTENT",
					PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
		}
		return response;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle response = response(RESULT_OK);
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return response;
	}

	private static Bundle response(int responseCode) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", responseCode);
		return response;
	}
}
