// Stand-in for the Flurry analytics SDK: nothing is sent anywhere; events and sessions are
// written to android.util.Log under the tag "FlurryAgent".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;

    private FlurryAgent() {
    }

    /**
     * Logs even when logging is off and returns void, while Flurry's logEvent returns a
     * FlurryEventRecordStatus.
     */
    public static void logEvent(String eventName) {
        Log.i(TAG, "logEvent: " + eventName);
    }

    public static void onStartSession(Context context) {
        if (logEnabled) {
            Log.i(TAG, "onStartSession");
        }
    }

    public static void onEndSession(Context context) {
        if (logEnabled) {
            Log.i(TAG, "onEndSession");
        }
    }

    public static class Builder {
        private boolean logEnabled;
        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        /** Records the settings and reports the session as started straight away. */
        public void build(Context context, String apiKey) {
            FlurryAgent.logEnabled = logEnabled;
            if (logEnabled) {
                Log.i(TAG, "init with api key " + apiKey);
            }
            if (listener != null) {
                listener.onSessionStarted();
            }
        }
    }
}
