// Stand-in for the Flurry analytics SDK: the session callback the app implements.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
