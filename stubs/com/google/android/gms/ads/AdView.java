// Stand-in for the Google Mobile Ads SDK: an empty banner view; there is no ad network, so every
// load reports no fill (error 3) to the listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Skips AdView's IllegalStateException when the size or unit ID is unset.
     */
    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.reportNoFill();
        }
    }
}
