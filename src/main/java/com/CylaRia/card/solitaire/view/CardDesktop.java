/*
 * A FrameLayout whose layout pass does nothing, so each child keeps the bounds it was given
 * directly, and whose children are never handed to accessibility services.
 */
package com.CylaRia.card.solitaire.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class CardDesktop extends FrameLayout {
    public CardDesktop(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CardDesktop(final Context context) {
        super(context);
    }

    /**
     * Left empty, so this container reports no child views for accessibility.
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Empty on purpose: children are not repositioned here, so their positions come only from
     * layout() calls made on them elsewhere.
     */
    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
    }

}
