/*
 * Stand-in for a Google Analytics ecommerce product: its fields become hit parameters.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

	private final Map<String, String> mFields = new HashMap<String, String>();

	public Product setId(String id) {
		mFields.put("id", id);
		return this;
	}

	public Product setName(String name) {
		mFields.put("nm", name);
		return this;
	}

	public Product setCategory(String category) {
		mFields.put("ca", category);
		return this;
	}

	public Product setPrice(double price) {
		mFields.put("pr", Double.toString(price));
		return this;
	}

	public Product setQuantity(int quantity) {
		mFields.put("qt", Integer.toString(quantity));
		return this;
	}

	/** The fields as hit parameters, each name behind the given prefix, such as "&pr1". */
	public Map<String, String> build(String prefix) {
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, String> field : mFields.entrySet()) {
			params.put(prefix + field.getKey(), field.getValue());
		}
		return params;
	}
}
