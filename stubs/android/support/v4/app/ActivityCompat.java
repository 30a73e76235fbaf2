// Stand-in for the Android support library's ActivityCompat: hands on to the Activity's own
// runtime-permission methods (API 23+).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * Skips ActivityCompat's check for devices below API 23.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
