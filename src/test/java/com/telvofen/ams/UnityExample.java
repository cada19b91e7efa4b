/*
 * Helpers play the device and the game. launch sets ANDROID_ID, registers a store binder for the
 * billing bind intent, takes the activity through setup and drains the main looper. play then
 * calls each public method once against a store that lists gold and gems but answers every buy
 * with response 3. log joins the messages logged under one tag, one per line, and run prints what
 * Unity received.
 */
package com.telvofen.ams;

import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Runs the activity as a Unity game would: its scripts call each public method once. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/** Plays the device (its ANDROID_ID, its Play Store or none); Unity launches the activity. */
	static ActivityController<RobertGreeneAndroidPlugins> launch(IInAppBillingService store) {
		var device = RuntimeEnvironment.getApplication();
		// The paid-store test treats purchases whose payload equals device-1 as this device's.
		Settings.Secure.putString(device.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		shadowOf(device).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), store);
		var controller = Robolectric.buildActivity(RobertGreeneAndroidPlugins.class).setup();
		idle();
		return controller;
	}

	static void idle() {
		// Runs everything queued on the main looper, including the tasks that queryInventoryAsync
		// and consumeAsync post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String log(String tag) {
		String lines = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines += item.msg + "\n";
		}
		return lines;
	}

	static RobertGreeneAndroidPlugins play() {
		var plugin = launch(new IInAppBillingService().add("gold", "$1", "Gold", "Coins").add("gems", "$2", "Gems", "Stones")).get();
		plugin.lookUpItem("gold", "Shop", "OnItem");
		idle();
		plugin.lookUpItem("gems", "Shop", "OnItem");
		idle();
		// This store answers the buy with response 3, which the tests see as Error purchasing.
		plugin.buyItem("gold", "Thanks!", "Shop", "OnBought");
		plugin.MakeToast("Hello");
		plugin.openUrl("https://example.com/");
		plugin.showAds("banner");
		plugin.stopAds();
		plugin.showI();
		return plugin;
	}

	@Test
	public void run() {
		var plugin = play();
		System.out.println("Unity received:\n" + log("Unity") + "Toast: " + ShadowToast.getTextOfLatestToast()
				+ "\nStarted: " + shadowOf(plugin).peekNextStartedActivity() + "\nrefreshAd: " + plugin.refreshAd());
	}
}
