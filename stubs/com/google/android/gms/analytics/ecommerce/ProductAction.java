/*
 * Stand-in for a Google Analytics ecommerce action, such as a purchase, as hit parameters.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

	public static final String ACTION_PURCHASE = "purchase";

	private final Map<String, String> mParams = new HashMap<String, String>();

	public ProductAction(String action) {
		mParams.put("&pa", action);
	}

	public ProductAction setTransactionId(String transactionId) {
		mParams.put("&ti", transactionId);
		return this;
	}

	public ProductAction setTransactionAffiliation(String affiliation) {
		mParams.put("&ta", affiliation);
		return this;
	}

	public ProductAction setTransactionRevenue(double revenue) {
		mParams.put("&tr", Double.toString(revenue));
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mParams);
	}
}
