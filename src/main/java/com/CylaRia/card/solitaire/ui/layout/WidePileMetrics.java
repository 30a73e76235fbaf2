/*
 * Landscape metrics. Card height comes from the view height, card width from the 1.3904 aspect
 * ratio, and nine card widths are capped to the view width. The seven tableau columns are centred.
 * Foundations stack down the left side and the waste fans vertically.
 */
package com.CylaRia.card.solitaire.ui.layout;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.TypedValue;

import com.CylaRia.card.solitaire.App;
import com.CylaRia.card.solitaire.util.ScreenMetrics;

/**
 * Chosen by PileMetrics.create for the landscape orientation.
 */
public class WidePileMetrics extends PileMetrics {

    public WidePileMetrics(float width, float height, float padding) {
        super(width, height, padding);
    }

    @Override
    public void layout() {
        Resources resources = App.getAppContext().getResources();
        float range = this.width / 10.0f;
        float padding15 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.getDisplayMetrics());
        float sideMargin = range + padding15;
        if (ScreenMetrics.isTabletLayout(App.getAppContext())) {
            // Tablet: a quarter of the height left after the padding and after one tenth of the
            // width plus 15dp.
            this.cardHeight = (this.height - this.padding - sideMargin) / 4.0f;
        } else {
            // Phone: 5/21 of the height left after the padding and 50dp.
            this.cardHeight = (this.height - this.padding - ScreenMetrics.dpToPx(App.getAppContext(), 50)) * 5.0f / 21.0f;
        }
        this.cardWidth = (float) (cardHeight / 1.3904109001159668);

        float marginFactor, stepXFactor;
        // Example: width 1920, height 1080, padding 0, 50dp = 150px gives height 221.4 and width
        // 159.3. Nine widths are 1433, which is under 1920, so the else branch runs.
        if (this.width <= cardWidth * 9.0f) {
            this.cardWidth = this.width / 9.0f;
            this.cardHeight = (float) (cardWidth * 1.3904109001159668);
            marginFactor = this.width / 90.0f;
            stepXFactor = cardWidth + (this.width / 60.0f);
        } else {
            // The spacing is capped at 12px. In this branch stepX ends up equal to marginFactor,
            // because stepXFactor centres seven cards and six gaps. For 1920 this gives
            // stepXFactor 366.6 and stepX 12.
            marginFactor = Math.min((this.width - cardWidth * 9.0f) / 9.0f, 12f);
            stepXFactor = (this.width - marginFactor * 6.0f - cardWidth * 7.0f) / 2.0f;
        }
        this.margin = marginFactor * 2.0f;
        this.firstOrigin = new PointF(stepXFactor, this.padding);
        this.pileOrigin = new PointF(this.margin, this.padding);
        // The stock sits on the left at height / 2.25.
        this.originPoint = new Point((int) this.margin, (int) (this.height / 2.25f));
        this.lastPoint = new PointF(this.margin, this.padding);
        this.offsetPerCard = new PointF(0.0f, this.cardHeight / 20.0f);
        // The larger of 40% of the width and the width minus two card-plus-margin widths,
        // truncated to an int. For 1920 that is max(768, 1577.5), giving 1577.
        this.stackLimit = (float) ((int) Math.max((this.width * 4.0f) / 10.0f, this.width - ((marginFactor + cardWidth) * 2.0f)));
        this.stepX = (this.width - stepXFactor * 2.0f - cardWidth * 7.0f) / 6.0f;
        this.stepY = cardHeight / 3.0f;
        this.stepYSmall = (float) (stepY / 2.5);
        this.cardOffset = new PointF(0.0f, this.stepY);
    }

    @Override
    public float getFanOffset() {
        return 0f;
    }
}
