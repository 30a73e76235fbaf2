/*
 * A ScrollView that caps its height at maxHeight pixels when the parent offers an AT_MOST bound
 * larger than the cap; EXACTLY and UNSPECIFIED specs, and an unset cap of -1, pass through
 * unchanged. The cap comes from the first attribute of the MaxHeightScrollView styleable or from
 * setMaxHeight().
 */
package com.CylaRia.card.solitaire.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.CylaRia.solitaire.R;

public class ScrollViewWithMaxHeight extends ScrollView {

    /**
     * -1 means no cap is set.
     */
    public static int DEFAULT_MAX_HEIGHT = -1;

    private int maxHeight = DEFAULT_MAX_HEIGHT;

    public ScrollViewWithMaxHeight(Context context) {
        super(context);
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute reading is skipped in the layout editor preview, leaving the cap unset there.
        if (!isInEditMode())
            readAttributes(context, attrs);
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            // Index 0 is the first attribute declared in the MaxHeightScrollView styleable; if it
            // is absent, the cap stays -1.
            maxHeight = a.getDimensionPixelSize(0, DEFAULT_MAX_HEIGHT);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            switch (mode) {
                case MeasureSpec.AT_MOST:
                    int altHeightMeasureSpec = heightMeasureSpec;
                    int size = MeasureSpec.getSize(heightMeasureSpec);
                    // Example: the parent offers AT_MOST 900 px with maxHeight 600, so the spec
                    // becomes AT_MOST 600; with an offer of 400 px the original spec is kept.
                    if (maxHeight != DEFAULT_MAX_HEIGHT && size > maxHeight)
                        altHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    heightMeasureSpec = altHeightMeasureSpec;
                    break;
            }
        } catch (Exception e) {
            return;
        } finally {
            // Runs in finally so the superclass measure happens on every path, including the
            // return in the catch block.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
