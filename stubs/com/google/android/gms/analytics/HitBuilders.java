/*
 * Stand-in for Google Analytics' hit builders: each builds a hit as a map of Measurement Protocol
 * parameters.
 */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("&t", "screenview");
			return hit;
		}
	}

	public static class EventBuilder {
		private final Map<String, String> mHit = new HashMap<String, String>();
		private int mNumProducts = 0;

		public EventBuilder() {
			mHit.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			mHit.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mHit.put("&ea", action);
			return this;
		}

		/**
		 * Parameters merge now, so a second call keeps keys only the first set; the real builder
		 * replaces its stored action.
		 */
		public EventBuilder setProductAction(ProductAction action) {
			mHit.putAll(action.build());
			return this;
		}

		public EventBuilder addProduct(Product product) {
			mNumProducts++;
			mHit.putAll(product.build("&pr" + mNumProducts));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mHit);
		}
	}
}
