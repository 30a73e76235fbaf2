// Stand-in for the Google Mobile Ads SDK: ad callbacks with their obfuscated names
// (a = loaded, b = opened, c = closed); all empty by default.
package com.google.android.gms.ads;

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
}
