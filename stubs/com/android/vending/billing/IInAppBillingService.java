// Stand-in for Google Play's in-app billing service: it describes the products that it holds, and
// answers unpaid: it owns and sells nothing.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.*;

public class IInAppBillingService extends Binder {
	private final ArrayList<String> products = new ArrayList<>();

	public IInAppBillingService add(String sku, String price, String title, String description) {
		products.add(new JSONObject(Map.of("productId", sku, "price", price, "title", title, "description", description)).toString());
		return this;
	}

	public int isBillingSupported(String packageName) {
		return 0;
	}

	public Bundle getSkuDetails(String packageName, Bundle skusBundle) {
		Bundle reply = reply(0);
		// Returns every added product whatever ids are asked for, while the real service answers
		// only for the requested ITEM_ID_LIST.
		reply.putStringArrayList("DETAILS_LIST", products);
		return reply;
	}

	public Bundle getBuyIntent(String packageName, String sku, String developerPayload) {
		return reply(3);
	}

	public Bundle getPurchases(String packageName) {
		return reply(0);
	}

	public int consumePurchase(String packageName, String purchaseToken) {
		return 8;
	}

	protected static Bundle reply(int responseCode) {
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", responseCode);
		return reply;
	}
}
