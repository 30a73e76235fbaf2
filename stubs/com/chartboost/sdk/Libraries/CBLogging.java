// Stand-in for the Chartboost ad SDK: the logging level the app sets.
package com.chartboost.sdk.Libraries;

public final class CBLogging {
    private CBLogging() {
    }

    public enum Level {
        ALL
    }
}
