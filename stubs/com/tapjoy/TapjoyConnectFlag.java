// Stand-in for the Tapjoy offer-wall SDK: connect-flag key constants the app puts in its flags.
package com.tapjoy;

public final class TapjoyConnectFlag {
    public static final String FLAG_ARRAY = "TJC_OPTION_FLAG_ARRAY";
    public static final String STORE_ARRAY = "TJC_OPTION_STORE_ARRAY";

    private TapjoyConnectFlag() {
    }
}
