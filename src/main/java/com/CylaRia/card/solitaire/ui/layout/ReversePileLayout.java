/*
 * Left-handed mirror: the stock sits at originPoint, foundations start at the right edge and step
 * leftwards with direction −1, and waste points in the right half are mirrored to the left.
 */
package com.CylaRia.card.solitaire.ui.layout;

import android.graphics.Point;
import android.graphics.PointF;

public class ReversePileLayout extends PileLayout {
    public ReversePileLayout(PileMetrics pileMetrics) {
        super(pileMetrics);
    }

    @Override
    public Point getStockPoint() {
        return this.metrics.getOriginPoint();
    }

    @Override
    public PointF adjustForSide(PointF point) {
        float x = point.x;
        float y = point.y;

        // Points in the left half are kept as they are.
        if (x > this.metrics.getWidth() / 2) {
            x = this.metrics.getWidth() - point.x - this.metrics.getCardWidth();
        }

        return new PointF(x, y);
    }

    @Override
    public PointF getBasePoint() {
        PointF basePoint = this.metrics.getPileOrigin();
        // Width 1080, pileOrigin x 11 and card 146 give a first foundation at x 923.
        return new PointF(this.metrics.getWidth() - basePoint.x - this.metrics.getCardWidth(), basePoint.y);
    }

    @Override
    protected int getDirection() {
        return -1;
    }
}
