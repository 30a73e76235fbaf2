/*
 * Wraps Chartboost interstitial ads at the "Default" location. start must run first: it
 * initialises the SDK with the app credentials, sets the delegate, passes the activity's creation
 * on and pre-caches an ad. showOrCache then shows a cached ad if one is ready, or requests one for
 * a later call and returns false.
 */
package com.CylaRia.card.solitaire.util;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;

public class InterstitialAds {
	public static void start(final Activity activity, final String appId, final String appSignature,
	                         final ChartboostDelegate chartboostDelegate) {

		Chartboost.startWithAppId(activity, appId, appSignature);
		Chartboost.setLoggingLevel(CBLogging.Level.ALL);
		Chartboost.setDelegate(chartboostDelegate);
		Chartboost.onCreate(activity);
		Chartboost.cacheInterstitial("Default");
	}
	
	public static boolean showOrCache() {
		boolean shown = false;
		if (Chartboost.hasInterstitial("Default")) {
            Chartboost.showInterstitial("Default");
            shown = true;
        } else {
            Chartboost.cacheInterstitial("Default");
        }
		
		return shown;
	}
}
