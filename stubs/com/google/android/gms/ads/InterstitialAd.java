// Stand-in for the Google Mobile Ads SDK: an interstitial that never loads; there is no ad
// network, so every load reports no fill (error 3) to the listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Only reports no fill; the Google Mobile Ads SDK requests an ad over the network.
     */
    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.reportNoFill();
        }
    }

    /** The ad unit id. */
    public String a() {
        return adUnitId;
    }

    /** Whether an ad is loaded: never here. */
    public boolean b() {
        return false;
    }

    /** Shows the loaded ad: nothing is ever loaded, so this does nothing. */
    public void c() {
    }
}
