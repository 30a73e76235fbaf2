/*
 * Shows full-screen ads from two sources: Google InterstitialAd objects, one per screen
 * orientation, and Chartboost, started through InterstitialAds. showAd selects and preloads the
 * Google ad for the current orientation and starts Chartboost. tryShowAd later tries one source
 * and falls back to the other. Both sources report a close through the single CloseListener, so
 * setCloseListener must run before any ad can close. setOrientation reads activeAd, so showAd must
 * first have run with a landscape or portrait orientation.
 */
package com.CylaRia.card.solitaire.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.CylaRia.card.solitaire.util.InterstitialAds;
import com.chartboost.sdk.ChartboostDelegate;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds two lazily created interstitial ads plus a Chartboost fallback; the orientation decides
 * which of the two becomes activeAd.
 */
public class InterstitialAdManager {
    private final String adUnitId;
    private final Activity activity;
    private final String chartboostAppId;
    private final String chartboostSignature;
    private InterstitialAd activeAd;
    private InterstitialAd landscapeAd;
    private InterstitialAd portraitAd;
    private final Handler mainHandler;
    /**
     * One builder is shared, and every load builds a fresh AdRequest from it.
     */
    private final AdRequest.Builder requestBuilder;
    /**
     * Only the landscape and portrait values change the selection made in selectAd.
     */
    private int orientation;
    private CloseListener closeListener;

    public interface CloseListener {
        void onClosed();
    }

    public InterstitialAdManager(Activity activity, String adUnitId, String chartboostAppId,
                                 String chartboostSignature, int orientation) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.chartboostAppId = chartboostAppId;
        this.chartboostSignature = chartboostSignature;
        this.orientation = orientation;
        this.requestBuilder = new AdRequest.Builder();
        // Retries are posted to the main looper, so delayed reloads run on the UI thread whichever
        // thread reported the failure.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void loadAd(InterstitialAd ad) {
        ad.loadAd(requestBuilder.build());
    }

    /**
     * Landscape selects landscapeAd and portrait selects portraitAd; any other orientation leaves
     * activeAd as it was. Each ad is created and loaded only on its first selection.
     */
    private void selectAd(String adUnit) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landscapeAd == null) {
                landscapeAd = createInterstitial(adUnit);
                loadAd(landscapeAd);
            }
            activeAd = landscapeAd;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (portraitAd == null) {
                portraitAd = createInterstitial(adUnit);
                loadAd(portraitAd);
            }
            activeAd = portraitAd;
        }
    }

    private void startChartboost(String appId, String signature) {
        InterstitialAds.start(activity, appId, signature, new ChartboostDelegate() {
            @Override
            public void didCloseInterstitial(String location) {
                super.didCloseInterstitial(location);
                // Chartboost closes reach the same listener that Google ad closes reach.
                closeListener.onClosed();
            }

            @Override
            public void didDisplayInterstitial(String location) {
                super.didDisplayInterstitial(location);
            }

        });
    }

    private InterstitialAd createInterstitial(final String adUnit) {
        final InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdUnitId(adUnit);
        ad.setAdListener(new AdListener() {
            // The counter belongs to one listener, so the landscape ad and the portrait ad each
            // track their own failures.
            private int failureCount = 0;
            @Override
            public void a() {
                // Callback a() clears the streak, so the next failure starts counting again from
                // one.
                this.failureCount = 0;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Failures one, two and three each schedule a reload. The fourth resets the count
                // to zero and stops, so loading resumes only when something else calls loadAd.
                this.failureCount++;
                Log.i("onAdFailedToLoad", "failed="+this.failureCount);
                // Retry up to three times, ten seconds apart
                if (this.failureCount > 3) {
                    this.failureCount = 0;
                    return;
                }
                mainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        loadAd(ad);
                    }
                }, 10000L);
            }

            @Override
            public void b() {
                super.b();
            }

            @Override
            public void c() {
                // Callback c() tells the close listener and then loads the same ad object again,
                // so it can be shown on a later call.
                closeListener.onClosed();
                loadAd(ad);
            }
        });
        return ad;
    }

    private boolean showLoadedAd() {
        // The boolean from activeAd.b() decides the path. On true, c() is called on the ad. On
        // false, a new load starts and false is returned, so tryShowAd can fall back to
        // Chartboost.
        boolean success = activeAd.b();
        if (success) {
            activeAd.c();
        } else {
            loadAd(activeAd);
        }
        return success;
    }

    public void showAd() {
        selectAd(adUnitId);
        // Chartboost is started on every call, whichever Google ad was selected.
        startChartboost(chartboostAppId, chartboostSignature);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        // Passes the ad unit id taken from the current activeAd through a(), so the ad created for
        // the new orientation uses that same unit.
        selectAd(activeAd.a());
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * When preferChartboost is false, the Google ad is tried first and showOrCache only if it
     * fails. When it is true, the order is reversed. The result is false only when both sources
     * fail.
     */
    public boolean tryShowAd(boolean preferChartboost) {
        if (!preferChartboost) {
            if (!showLoadedAd()) {
                return InterstitialAds.showOrCache();
            }
        } else {
            if (!InterstitialAds.showOrCache()) {
                return showLoadedAd();
            }
        }
        return true;
    }
}
