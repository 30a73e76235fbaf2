// Stand-in for the Chartboost ad SDK: there is no ad network here, so nothing is ever cached or
// shown; lifecycle calls do nothing.
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Libraries.CBLogging;

public final class Chartboost {
    private static ChartboostDelegate delegate;

    private Chartboost() {
    }

    /**
     * Ignores the app id and signature and initializes nothing, unlike the Chartboost SDK.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /**
     * Fetches nothing, unlike the SDK's ad prefetch.
     */
    public static void cacheInterstitial(String location) {
    }

    /** No inventory here: never has an interstitial. */
    public static boolean hasInterstitial(String location) {
        return false;
    }

    /** Nothing is ever cached, so nothing is shown and the delegate is not called. */
    public static void showInterstitial(String location) {
    }

    /** No interstitial is ever on screen, so the back press is never consumed. */
    public static boolean onBackPressed() {
        return false;
    }
}
