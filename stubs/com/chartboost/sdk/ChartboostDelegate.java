// Stand-in for the Chartboost ad SDK: the callback class the app overrides (empty defaults).
package com.chartboost.sdk;

public class ChartboostDelegate {
    public void didCloseInterstitial(String location) {
    }

    public void didDisplayInterstitial(String location) {
    }
}
