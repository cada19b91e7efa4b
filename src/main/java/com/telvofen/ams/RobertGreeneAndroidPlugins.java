/*
 * Bridges Unity scripts to Google Play in-app billing through IabHelper and to AdMob banner and
 * interstitial ads, reporting results back with UnityPlayer.UnitySendMessage. onCreate starts
 * billing from the "droid_app_id" manifest meta-data, forces full screen brightness, builds the
 * banner and begins the first interstitial load. lookUpItem and buyItem keep the caller's target
 * object and method in fields that the asynchronous listeners read later, so a newer request
 * replaces the target of one still pending. Purchases carry the device ANDROID_ID as payload and
 * are consumed once bought, and onActivityResult must hand results to mHelper so the purchase
 * listener runs.
 */
package com.telvofen.ams;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.telvofen.ams.util.IabHelper;
import com.telvofen.ams.util.IabResult;
import com.telvofen.ams.util.Inventory;
import com.telvofen.ams.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.List;

public class RobertGreeneAndroidPlugins extends UnityPlayerNativeActivity {

	private Activity activity;

	public float speed = 0;

	public float bearing = 0;

	public double olatt = 0;

	public double olongi = 0;

	public double altitude = 0;

	private String pubID;

	public boolean diagup = false;

	private static String pMessage;

	private static String qSkuId;

	private static String uo;

	private static String uoMethod;

	String[] _directions = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	/**
	 * Runs after lookUpItem's query: it consumes an owned item, then sends
	 * "price;title;description;owned" to the stored target, e.g. "0.99;Coins;100 coins;true".
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				Log.d("APPINFO","Error Info: " + qSkuId);

			} else {
				Log.d("APPINFO","Info: " + qSkuId + ", " + uo + ", " + uoMethod);
				if (inventory.hasPurchase(qSkuId)) {
					mHelper.consumeAsync(inventory.getPurchase(qSkuId), null);
				}
				// hasPurchase is read after consumeAsync starts, so an item owned at query time
				// still reports true.
				String qRet = inventory.getSkuDetails(qSkuId).getPrice() + ";" + inventory.getSkuDetails(qSkuId).getTitle() + ";" + inventory.getSkuDetails(qSkuId).getDescription() + ";" + inventory.hasPurchase(qSkuId);
				UnityPlayer.UnitySendMessage(uo, uoMethod, qRet);
			}
		}
	};

	/**
	 * Consumes the purchase only when its payload equals this device's ANDROID_ID, which buyItem
	 * passed as payload; any other payload is left unconsumed and nothing is sent to Unity.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				Log.d("DEBUG", "Error purchasing: " + result);
				return;
			} else if (purchase.getDeveloperPayload().equals(
					androidid)) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};

	/**
	 * On a successful consume, sends the SKU to the target stored by buyItem and shows buyItem's
	 * message as a long toast.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				UnityPlayer.UnitySendMessage(puo, puoMethod,
						purchase.getSku());
				Toast.makeText(UnityPlayer.currentActivity, pMessage,
						Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Request code for the purchase flow; buyItem increments it first, so the first purchase uses
	 * 10002.
	 */
	private int purchaseid = 10001;

	private String puo;

	private String puoMethod;

	private String androidid;

	private AdView mAdView;

	private String adUnitId = "ca-app-pub-0000000000000000/0000000000";

	IabHelper mHelper;

	public InterstitialAd interstitial;

	/**
	 * Set when an interstitial load fails; showI checks it, reloads and clears it.
	 */
	public boolean failedToLoad = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Kept as the purchase payload that mPurchaseFinishedListener compares against.
        androidid = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
		activity = UnityPlayer.currentActivity;
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					UnityPlayer.currentActivity.getPackageName(),
					PackageManager.GET_META_DATA);
			// A missing meta-data bundle or key ends in the NullPointerException handler below,
			// and an empty value skips billing setup; in both cases mHelper stays null.
			String droidappid = ai.metaData.getString("droid_app_id");
			if (droidappid.length() > 0) {
				startHelper(droidappid);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("APP INFO",
					"Info: Failed to load meta-data, NameNotFound: "
							+ e.getMessage());
		} catch (NullPointerException e) {
			Log.d("APP INFO",
					"Info: Failed to load meta-data, NullPointer: "
							+ e.getMessage());
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(lp);
		// runOnUiThread runs its action at once when called on the UI thread, as here, so mAdView
		// is set by the next line.
		showAds(adUnitId);
		mAdView.pause();
		mAdView.resume();
		mAdView.pause();	
		this.loadInterstitial();
	}

	
	public void MakeToast(String toastStr)
    {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UnityPlayer.currentActivity, toastStr,
							Toast.LENGTH_SHORT).show();
                }
            });
    }
	
	public void openUrl(String strUrl) {
		Uri uri = Uri.parse(strUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * Setup is asynchronous; the listener only logs the result and nothing tracks whether it
	 * succeeded.
	 */
	public void startHelper(String base64EncodedPublicKey) {
		mHelper = new IabHelper(UnityPlayer.currentActivity,
				base64EncodedPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d("DEBUG", "Problem setting up In-app Billing: "
							+ result);
				} else {
					Log.d("DEBUG", "IT WORKED!!: " + result);
				}
			}
		});
	}

	/**
	 * Stores the result target before querying, because mQueryFinishedListener reads these static
	 * fields when the query finishes.
	 */
	public void lookUpItem(String skuId, String gameObject, String objectMethod) {
		uo = gameObject;
		uoMethod = objectMethod;
		qSkuId = skuId;
		List<String> skuList = new ArrayList<String>();
		skuList.add(skuId);
		activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);
			}
		});
	}

	public void buyItem(String skuId, String smessage, String gameObject,
			String objectMethod) {
		// Gives each purchase flow a new request code.
		purchaseid++;
		puo = gameObject;
		puoMethod = objectMethod;
		pMessage = smessage;
		mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, skuId,
				purchaseid, mPurchaseFinishedListener, androidid);
	}

	public boolean refreshAd() {
		return false;
	}

	/**
	 * Creates the interstitial only once; later calls do nothing while the field is set.
	 */
	public void loadInterstitial() {
		activity = UnityPlayer.currentActivity;
		if (this.interstitial == null) {
			interstitial = new InterstitialAd(activity);
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
				}

				// Starts a new load whenever an ad is closed so the next showI has one ready.
				@Override
				public void onAdClosed() {
					activity.runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	AdRequest adRequest = new AdRequest.Builder().build();
							interstitial.loadAd(adRequest);
					    }
					});
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode)
	            {
	               failedToLoad = true;
	            }
			});
			interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AdRequest adRequest = new AdRequest.Builder().build();
					interstitial.loadAd(adRequest);
				}
			});
		}
	}

	/**
	 * A reload started here for a failed ad is not loaded yet in the same call, so the ad can only
	 * be shown on a later call.
	 */
	public void showI() {
		activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (failedToLoad) {
					AdRequest adRequest = new AdRequest.Builder().build();
					interstitial.loadAd(adRequest);
					failedToLoad = false;
				}
				if (interstitial.isLoaded()) {
					interstitial.show();
				}
			}
		});
	}

	/**
	 * Replaces any existing banner with a new smart banner pinned top-centre and starts its load;
	 * adUnitId is kept so onResume can rebuild it.
	 */
	public void showAds(String adunitid) {
		activity = UnityPlayer.currentActivity;
		adUnitId = adunitid;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAdView != null) {
					mAdView.setVisibility(View.GONE);
					mAdView.destroyDrawingCache();
					mAdView.destroy();
					mAdView = null;
				}
				mAdView = new AdView(activity);
				mAdView.setAdUnitId(adunitid);
				mAdView.setAdSize(AdSize.SMART_BANNER);
				FrameLayout.LayoutParams initialFrm = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				activity.addContentView(mAdView, initialFrm);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
		}});
	}

	/**
	 * Clearing mAdView also makes onResume skip rebuilding, so the banner stays off until showAds
	 * is called again.
	 */
	public void stopAds() {
		activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAdView != null) {
					mAdView.setVisibility(View.GONE);
					mAdView.destroyDrawingCache();
					mAdView.destroy();
					mAdView = null;
				}
		}});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("DEBUG", "onActivityResult(" + requestCode + "," + resultCode
				+ "," + data);
		// IabHelper consumes results of its own purchase flow; other results go to the Unity
		// activity.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d("DEBUG", "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onDestroy() {
		if (mAdView != null)
			mAdView.destroy();
		if (mHelper != null)
			mHelper.dispose();
		// Nulled after dispose so later calls see that no helper exists.
		mHelper = null;
		super.onDestroy();
	}

	/**
	 * Rebuilds the banner on each resume, but only if one existed before the pause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) {
			showAds(adUnitId);
		}
	}

	@Override
	public void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}
}
