// Stand-in for the Google Mobile Ads SDK: ad callbacks with their obfuscated names
// (a = loaded, b = opened, c = closed); all empty by default.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdListener {
    /** The ad loaded. */
    public void a() {
    }

    /** The ad opened. */
    public void b() {
    }

    /** The ad closed. */
    public void c() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    /** There is no ad network here: a load reports no fill (error 3) on the main looper. */
    void reportNoFill() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onAdFailedToLoad(3);
            }
        });
    }
}
