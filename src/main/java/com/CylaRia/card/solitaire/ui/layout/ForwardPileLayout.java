/*
 * Right-handed placement: the stock is mirrored to the right edge, foundations grow rightwards
 * from pileOrigin with direction +1, and waste points in the left half are mirrored into the right
 * half.
 */
package com.CylaRia.card.solitaire.ui.layout;

import android.graphics.Point;
import android.graphics.PointF;

public class ForwardPileLayout extends PileLayout {
    public ForwardPileLayout(PileMetrics pileMetrics) {
        super(pileMetrics);
    }

    @Override
    public Point getStockPoint() {
        Point originPoint = this.metrics.getOriginPoint();
        // Mirrors originPoint across the width. For example, width 1080, origin x 11 and card 146
        // give stock x 923.
        return new Point((int) (this.metrics.getWidth() - originPoint.x - this.metrics.getCardWidth()), originPoint.y);
    }

    @Override
    public PointF adjustForSide(PointF point) {
        float x;
        float y = point.y;

        // A point already past the centre keeps its x. Any other point is reflected, so the waste
        // always lands on the right.
        if (point.x > this.metrics.getWidth() / 2) {
            x = point.x;
        } else {
            x = this.metrics.getWidth() - point.x - this.metrics.getCardWidth();
        }

        return new PointF(x, y);
    }

    @Override
    public PointF getBasePoint() {
        return this.metrics.getPileOrigin();
    }

    @Override
    protected int getDirection() {
        return 1;
    }
}
