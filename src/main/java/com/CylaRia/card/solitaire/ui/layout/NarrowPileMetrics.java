/*
 * Portrait metrics. Seven tableau columns span the full width. Foundations and waste share a top
 * row at the padding. The tableau starts one and a half card heights below that row.
 */
package com.CylaRia.card.solitaire.ui.layout;

import android.graphics.Point;
import android.graphics.PointF;

public class NarrowPileMetrics extends PileMetrics {
    public NarrowPileMetrics(float width, float height, float padding) {
        super(width, height, padding);
    }

    @Override
    public void layout() {
        this.margin = 0.010185185f * this.width;
        this.stepX = this.width / 180.0f;
        // For width 1080: margin 11, stepX 6, card width (1080 − 22 − 36) / 7 = 146, card height
        // about 203.
        this.cardWidth = (this.width - 2.0f * this.margin - 6.0f * this.stepX) / 7.0f;
        this.cardHeight = (float) (cardWidth * 1.3904109001159668);
        this.stackLimit = -1.0f;
        this.stepY = cardHeight * 0.343f;
        stepYSmall = (float) (stepY / 2.5);
        // The tableau starts below the top row, which is one card height plus getFanOffset (half a
        // card) below the padding.
        this.firstOrigin = new PointF(this.margin, this.cardHeight + getFanOffset() + padding);
        this.pileOrigin = new PointF(this.margin, padding);
        this.originPoint = new Point((int) this.margin, (int) padding);
        this.offsetPerCard = new PointF(4.0f, 0.0f);
        // lastPoint.x is the right edge of the fourth foundation slot, since the slots are
        // cardWidth + 4 apart. With card 146 that gives 11 + 584 + 12 = 607.
        this.lastPoint = new PointF(this.pileOrigin.x + (cardWidth * 4.0f) + (3.0f * offsetPerCard.x), padding);
        this.cardOffset = new PointF(cardWidth / 3.2f, 0.0f);
    }

    @Override
    public float getFanOffset() {
        return this.cardHeight / 2.0f;
    }
}
