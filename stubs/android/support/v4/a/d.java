// Stand-in for the Android support library's (obfuscated) ContextCompat part used by
// android.support.v7.b.a.b: b(Context, int) resolves a color state list through the Context.
package android.support.v4.a;

import android.content.Context;
import android.content.res.ColorStateList;

public class d {
    public static ColorStateList b(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}
