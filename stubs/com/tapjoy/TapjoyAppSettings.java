// Stand-in for the Tapjoy offer-wall SDK: the log tag constant the app borrows.
package com.tapjoy;

public final class TapjoyAppSettings {
    public static final String TAG = "TapjoyAppSettings";

    private TapjoyAppSettings() {
    }
}
