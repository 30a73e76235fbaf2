// Stand-in for the Tapjoy offer-wall SDK: connecting and activity tracking do nothing.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public final class Tapjoy {
    private Tapjoy() {
    }

    /** The app passes null as the listener, so its type is left open. */
    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags,
                               Object listener) {
    }

    /**
     * Empty; the real Tapjoy SDK tracks the session here.
     */
    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
