/*
 * Collects what queryInventoryAsync gathers: verified purchases and product details, each keyed by
 * product id, with a later duplicate id replacing the earlier one. The maps are package-private,
 * so the helper fills them. For an absent id, the getters return null and hasPurchase returns
 * false.
 */
package com.telvofen.ams.util;

import org.json.JSONObject;

import java.util.HashMap;

public class Inventory {
	final HashMap<String, SkuDetails> mSkuMap = new HashMap<>();

	final HashMap<String, Purchase> mPurchaseMap = new HashMap<>();

	public static class SkuDetails {
		final JSONObject mJson;

		SkuDetails(JSONObject json) {
			mJson = json;
		}

		public String getPrice() {
			return mJson.optString("price");
		}

		public String getTitle() {
			return mJson.optString("title");
		}

		public String getDescription() {
			return mJson.optString("description");
		}
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}
}
