/*
 * Forwards a named event to the Flurry analytics agent; both methods make the same logEvent call.
 */
package com.CylaRia.card.solitaire.util;

import com.flurry.android.FlurryAgent;

public class Analytics {
    public static void logEvent(String eventName) {
        FlurryAgent.logEvent(eventName);
    }

    public static void logEventSecondary(String eventName) {
        FlurryAgent.logEvent(eventName);
    }
}
