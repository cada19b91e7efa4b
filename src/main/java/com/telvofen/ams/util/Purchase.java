/*
 * Wraps a verified purchase's JSON, and absent fields read as an empty string.
 */
package com.telvofen.ams.util;

import org.json.JSONObject;

public class Purchase {
	final JSONObject mJson;

	Purchase(JSONObject json) {
		mJson = json;
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getDeveloperPayload() {
		return mJson.optString("developerPayload");
	}
}
