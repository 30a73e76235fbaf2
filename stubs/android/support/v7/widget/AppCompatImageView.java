// Stand-in for the Android support library's AppCompatImageView: a plain framework ImageView.
package android.support.v7.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * Lacks AppCompat tinting and srcCompat.
 */
public class AppCompatImageView extends ImageView {
    public AppCompatImageView(Context context) {
        super(context);
    }
}
