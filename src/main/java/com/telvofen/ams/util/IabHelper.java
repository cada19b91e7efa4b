/*
 * Binds to the Play billing service, keeps its binder only once billing is reported supported, and
 * runs inventory queries, purchases and consumes against it. startSetup must succeed first,
 * because every later call goes through service(), which throws while no binder is held. Calls
 * also go through ok(), which turns any nonzero RESPONSE_CODE into an exception that is reported
 * as a failed IabResult. Query and consume work is posted to a Handler and answers on that looper.
 * A purchase starts a buy intent and waits for the activity to pass its result to
 * handleActivityResult. Purchase data is kept only when its RSA signature matches the given public
 * key.
 */
package com.telvofen.ams.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.*;
import android.os.*;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.*;

import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;

/** Google Play's in-app billing; async calls answer later, on the calling thread. */
public class IabHelper {
	private final Context mContext;

	private final String mSignatureBase64;

	/**
	 * Null until setup succeeds, and null again after a disconnect, a rejected setup or dispose.
	 */
	private IInAppBillingService mService;

	private ServiceConnection mServiceConn;

	/**
	 * Holds the request code, and the field below holds the listener, of the one purchase in
	 * flight. handleActivityResult matches the code and clears the listener, so each result is
	 * delivered once.
	 */
	private int mRequestCode;

	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = (IInAppBillingService) service;
				// A null binder counts as response 3. Any nonzero answer drops the binder, so
				// later calls fail in service() instead of reaching the service.
				int response = service == null ? 3 : mService.isBillingSupported(mContext.getPackageName());
				if (response != 0) {
					mService = null;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding fails, the listener is called at once, before startSetup returns. Otherwise
		// it is called later from onServiceConnected.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, "No billing service"));
		}
	}

	public void dispose() {
		mContext.unbindService(mServiceConn);
		mService = null;
	}

	private IInAppBillingService service() throws RemoteException {
		if (mService == null) {
			throw new RemoteException("Billing is not set up");
		}
		return mService;
	}

	private static Bundle ok(Bundle reply) throws RemoteException {
		// Bundle.getInt reads a missing key as 0, so a reply without RESPONSE_CODE passes.
		if (reply.getInt("RESPONSE_CODE") != 0) {
			throw new RemoteException("Response " + reply.getInt("RESPONSE_CODE"));
		}
		return reply;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener) {
		// The no-argument Handler takes the calling thread's looper, so this must be called on a
		// looper thread, and the listener runs there later.
		new Handler().post(() -> {
			Inventory inventory = new Inventory();
			IabResult result = new IabResult(0, "Inventory");
			try {
				Bundle owned = ok(service().getPurchases(mContext.getPackageName()));
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				for (int i = 0; data != null && i < data.size(); i++) {
					// Signatures are matched to purchases by index. A purchase that fails
					// verification is left out without failing the query.
					JSONObject purchase = verified(data.get(i), owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(i));
					if (purchase != null) {
						inventory.mPurchaseMap.put(purchase.optString("productId"), new Purchase(purchase));
					}
				}
				if (querySkuDetails) {
					Bundle query = new Bundle();
					query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
					for (String json : ok(service().getSkuDetails(mContext.getPackageName(), query)).getStringArrayList("DETAILS_LIST")) {
						JSONObject sku = new JSONObject(json);
						inventory.mSkuMap.put(sku.optString("productId"), new Inventory.SkuDetails(sku));
					}
				}
			} catch (RemoteException | JSONException e) {
				// The listener still gets whatever inventory was filled before the failure.
				result = new IabResult(-1001, e.getMessage());
			}
			listener.onQueryInventoryFinished(result, inventory);
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			PendingIntent intent = ok(service().getBuyIntent(mContext.getPackageName(), sku, extraData)).getParcelable("BUY_INTENT");
			act.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			// Stored only once the intent has started. A failed launch reports -1004 and keeps any
			// earlier pending code and listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
		} catch (RemoteException | IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(-1004, e.getMessage()), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null) {
			return false;
		}
		mPurchaseListener = null;
		// Example: RESULT_OK with no RESPONSE_CODE extra reads 0 and goes on to verification, and
		// a signature mismatch then reports -1003 with a null purchase. Any other result code
		// reports -1005.
		int response = resultCode == Activity.RESULT_OK ? data.getIntExtra("RESPONSE_CODE", 0) : -1005;
		JSONObject purchase = response == 0 ? verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")) : null;
		listener.onIabPurchaseFinished(new IabResult(response == 0 && purchase == null ? -1003 : response, "Purchase"), purchase == null ? null : new Purchase(purchase));
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		new Handler().post(() -> {
			IabResult result;
			try {
				result = new IabResult(service().consumePurchase(mContext.getPackageName(), purchase.mJson.optString("purchaseToken")), "Consume");
			} catch (RemoteException e) {
				result = new IabResult(-1001, e.getMessage());
			}
			if (listener != null) {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * Returns the parsed JSON only when the signature verifies against mSignatureBase64. Any
	 * exception, such as one from a null or malformed signature, gives null, which callers treat
	 * as unverified.
	 */
	private JSONObject verified(String json, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			verifier.update(json.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? new JSONObject(json) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
