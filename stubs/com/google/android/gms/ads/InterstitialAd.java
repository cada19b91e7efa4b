// Stand-in for the Google Mobile Ads SDK's interstitial: it loads at once, and closes once shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private AdListener listener = new AdListener();

	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Shows even when nothing is loaded, unlike the SDK, which skips showing then.
	 */
	public void show() {
		Log.i("Ads", "Interstitial shown");
		loaded = false;
		listener.onAdClosed();
	}
}
