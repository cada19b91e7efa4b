/*
 * Robolectric tests drive the activity through UnityExample's helpers and check what it leaves
 * behind. They check messages logged under the Unity, DEBUG, APPINFO and Ads tags, the latest
 * toast, started activities and the banners in the content view. PaidStore extends the billing
 * service class into one that owns a signed gold purchase and sells gold, so the purchase,
 * signature and consume paths run end to end. Each test launches its own activity and idles the
 * main looper before checking results that arrive through posted tasks.
 */
package com.telvofen.ams;

import static com.telvofen.ams.UnityExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.*;
import android.widget.FrameLayout;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.security.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class RobertGreeneAndroidPluginsTest {
	/** The store set to paid, by the tests alone: it owns and sells gold, signed with a key of its own. */
	static class PaidStore extends IInAppBillingService {
		/**
		 * A fresh key pair per store. The test passes the public half to startHelper so the helper
		 * accepts this store's signatures.
		 */
		final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();

		/**
		 * Uses an empty payload signed as is, so getPurchases lists one gold purchase that
		 * verifies.
		 */
		final Intent owned = answer("", "");

		/**
		 * Each consume appends its token, and every purchase here has token t, so tt means exactly
		 * two consumes.
		 */
		String consumed = "";

		PaidStore() throws Exception {
			add("gold", "$1", "Gold", "Coins");
		}

		/** Its answer to a buy: gold bought with this payload, signed as if with signedPayload. */
		Intent answer(String payload, String signedPayload) throws Exception {
			String purchase = "{\"productId\":\"gold\",\"purchaseToken\":\"t\",\"developerPayload\":\"%s\"}";
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys.getPrivate());
			// The signature covers the text with signedPayload, but the returned data carries
			// payload, so answer("device-1", "device-2") fails verification.
			signer.update(String.format(purchase, signedPayload).getBytes());
			return new Intent().putExtra("INAPP_PURCHASE_DATA", String.format(purchase, payload)).putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), 0));
		}

		@Override
		public Bundle getBuyIntent(String packageName, String sku, String developerPayload) {
			Bundle reply = reply(0);
			reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return reply;
		}

		@Override
		public Bundle getPurchases(String packageName) {
			Bundle reply = reply(0);
			reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(owned.getStringExtra("INAPP_PURCHASE_DATA"))));
			reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of(owned.getStringExtra("INAPP_DATA_SIGNATURE"))));
			return reply;
		}

		@Override
		public int consumePurchase(String packageName, String purchaseToken) {
			consumed += purchaseToken;
			return 0;
		}
	}

	/** The content's banners: + shown at top centre, - not shown. */
	static String banners(RobertGreeneAndroidPlugins plugin) {
		ViewGroup content = plugin.findViewById(android.R.id.content);
		String banners = "";
		for (int i = 0; i < content.getChildCount(); i++) {
			View banner = content.getChildAt(i);
			// A child counts as + only if it is visible and its gravity is exactly TOP |
			// CENTER_HORIZONTAL. So "-+" means the first child fails that test and the second
			// passes.
			int gravity = ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity;
			banners += banner.getVisibility() == View.VISIBLE && gravity == (Gravity.TOP | Gravity.CENTER_HORIZONTAL) ? "+" : "-";
		}
		return banners;
	}

	@Test
	public void exampleStartsAndCallsEachMethod() {
		var plugin = play();
		assertTrue(log("DEBUG").contains("IT WORKED!!"));
		assertEquals(1f, plugin.getWindow().getAttributes().screenBrightness, 0);
		assertEquals("Shop.OnItem($1;Gold;Coins;false)\nShop.OnItem($2;Gems;Stones;false)\n", log("Unity"));
		assertTrue(log("DEBUG").contains("Error purchasing"));
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		Intent intent = shadowOf(plugin).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://example.com/", intent.getAction() + " " + intent.getData());
		assertEquals("---", banners(plugin));
		assertEquals("Interstitial shown\n", log("Ads"));
		assertTrue(plugin.interstitial.isLoaded());
		assertFalse(plugin.refreshAd());
		// Of the two showI calls below, exactly one logs a show: the Ads log grows from one line
		// to two.
		plugin.interstitial = new InterstitialAd(plugin);
		plugin.showI();
		plugin.failedToLoad = true;
		plugin.showI();
		assertEquals("Interstitial shown\nInterstitial shown\n", log("Ads"));
	}

	@Test
	public void withoutStoreBillingFailsWhileBannerShowsAtTopCentreIsRebuiltOnResumeAndDestroyUnbinds() {
		// A null store makes the bound binder null, which setup reads as response 3.
		var controller = launch(null);
		controller.get().lookUpItem("gold", "Shop", "OnItem");
		idle();
		assertTrue(log("DEBUG").contains("Problem setting up In-app Billing"));
		assertTrue(log("APPINFO").contains("Error Info: gold"));
		assertEquals("-+", banners(controller.get()));
		// Pausing and resuming adds a third child shown at top centre, and the second child no
		// longer counts as shown.
		controller.pause().resume();
		assertEquals("--+", banners(controller.get()));
		controller.destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void paidStoreConsumesOwnedAndVerifiedPurchasesForThisDeviceOnly() throws Exception {
		var store = new PaidStore();
		var plugin = launch(store).get();
		plugin.startHelper(Base64.encodeToString(store.keys.getPublic().getEncoded(), 0));
		idle();
		plugin.lookUpItem("gold", "Shop", "OnItem");
		plugin.buyItem("gold", "Thanks", "Shop", "OnBought");
		// Request code 1 is not the pending one, so the helper must not take this result.
		plugin.onActivityResult(1, -1, store.answer("device-1", "device-1"));
		assertFalse(log("DEBUG").contains("handled by IABUtil"));
		// The first buy here is expected under code 10002, and the later buys under 10003 and
		// 10004.
		plugin.onActivityResult(10002, -1, store.answer("device-1", "device-1"));
		idle();
		String unity = "Shop.OnItem($1;Gold;Coins;true)\nShop.OnBought(gold)\n";
		// Two consumes: one for the gold already owned and one for the gold just bought.
		assertEquals("tt", store.consumed);
		assertEquals(unity, log("Unity"));
		assertEquals("Thanks", ShadowToast.getTextOfLatestToast());
		plugin.buyItem("gold", "Thanks", "Shop", "OnBought");
		// Payload device-2 differs from the device-1 ANDROID_ID that launch sets, so this verified
		// purchase is neither consumed nor reported to Unity.
		plugin.onActivityResult(10003, -1, store.answer("device-2", "device-2"));
		plugin.buyItem("gold", "Thanks", "Shop", "OnBought");
		// The data is signed over device-2 but carries device-1, so verification fails and the
		// helper reports -1003.
		plugin.onActivityResult(10004, -1, store.answer("device-1", "device-2"));
		idle();
		assertEquals("tt", store.consumed);
		assertEquals(unity, log("Unity"));
		assertTrue(log("DEBUG").contains("Error purchasing: IabResult: Purchase (response: -1003)"));
	}
}
