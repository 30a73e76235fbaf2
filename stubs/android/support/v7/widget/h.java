// Stand-in for the Android support library's (obfuscated) AppCompatDrawableManager: one shared
// instance whose a(Context, int) loads a drawable through the Context.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class h {
    private static final h INSTANCE = new h();

    private h() {
    }

    public static h a() {
        return INSTANCE;
    }

    public Drawable a(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
