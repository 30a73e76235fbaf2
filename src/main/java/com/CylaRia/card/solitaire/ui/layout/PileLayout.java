/*
 * Converts a PileMetrics into pixel positions for the stock, waste, foundations and tableau
 * columns. Subclasses supply the handedness: the stock point, the foundation base point, how a
 * waste point is moved to its side, and a direction of +1 or −1. That direction multiplies the
 * horizontal steps for foundations and waste. metrics.layout() must have run first, because every
 * position reads fields it fills in.
 */
package com.CylaRia.card.solitaire.ui.layout;

import android.graphics.Point;
import android.graphics.PointF;

public abstract class PileLayout {
    /**
     * This can be replaced through setMetrics, for example after the view size or orientation
     * changes.
     */
    protected PileMetrics metrics;

    public PileLayout(PileMetrics metrics) {
        this.metrics = metrics;
    }

    // Adds extra only when value is non-zero
    private float addNonZero(float value, float extra) {
        // With offsetPerCard (4, 0) and card 146 × 203, the x step becomes 150 and the y step
        // stays 0.
        return value == 0.0f ? value : extra + value;
    }

    /**
     * Left hand gives the mirrored reverse layout, right hand the forward one.
     */
    public static PileLayout create(PileMetrics pm, boolean leftHand) {
        if (leftHand) {
            return new ReversePileLayout(pm);
        }
        return new ForwardPileLayout(pm);
    }

    public abstract Point getStockPoint();

    /**
     * WidePileMetrics keeps lastPoint unchanged. Others shift right by half the spare width, e.g.
     * width 1080, last x 400, card 140, margin 11, draw one: gap (1080-400-140-11-140)/2 = 194.5,
     * x 594.5.
     */
    private PointF computeOrigin(boolean drawThree) {
        float cardWidth = metrics.getCardWidth();
        PointF pointF = metrics.getLastPoint();
        if (!(metrics instanceof WidePileMetrics)) {
            // Centre the cards in the space left after the last point
            float gap = (metrics.getWidth() - pointF.x - cardWidth - metrics.getMargin()
                    - (drawThree ? cardWidth + metrics.getCardOffset().x * 2.0f : cardWidth)) / 2.0f;
            float lastPosition = pointF.x + gap;
            pointF = new PointF(lastPosition, pointF.y);
        }
        return pointF;
    }

    public abstract PointF getBasePoint();

    protected abstract int getDirection();

    public float getCardStep(boolean faceUp) {
        if (faceUp) {
            return metrics.getStepY();
        }
        return metrics.getStepYSmall();
    }

    public Point getTableauPoint(int pile) {
        float stepWidth = metrics.getStepX();
        float pileCardWidth = metrics.getCardWidth();
        PointF firstCardPoint = metrics.getFirstOrigin();
        // Columns are cardWidth + stepX apart. With first x 11, card 146 and step 6, pile 2 sits
        // at 11 + 2 × 152 = 315.
        float offsetX = firstCardPoint.x + ((pileCardWidth + stepWidth) * pile);
        return new Point((int) offsetX, (int) firstCardPoint.y);
    }

    public Point getFoundationPoint(int index) {
        PointF point = this.getBasePoint();
        PointF offsetPerCard = this.metrics.getOffsetPerCard();
        float cardWidth = this.metrics.getCardWidth();
        float cardHeight = this.metrics.getCardHeight();

        float dx = this.addNonZero(offsetPerCard.x, cardWidth);
        float dy = this.addNonZero(offsetPerCard.y, cardHeight);

        // Narrow metrics step foundations along x only. Wide metrics step them down y by
        // cardHeight + cardHeight/20. A direction of −1 makes the slots grow leftwards.
        return new Point((int) (point.x + this.getDirection() * index * dx), (int) (point.y + index * dy));
    }

    public abstract PointF adjustForSide(PointF point);

    /**
     * Three points in draw three, otherwise one.
     */
    public Point[] getWastePoints(boolean drawThree) {
        Point[] cardPoints = new Point[drawThree ? 3 : 1];
        PointF currentPoint = this.computeOrigin(drawThree);

        currentPoint = this.adjustForSide(currentPoint);

        PointF offsetPerCard = this.metrics.getCardOffset();

        for (int offset = 0; offset < cardPoints.length; ++offset) {
            // Each later waste card moves one cardOffset further in the layout's direction. In
            // wide metrics cardOffset.x is 0, so the cards fan downwards instead.
            cardPoints[offset] = new Point((int) (currentPoint.x + offset * this.getDirection() * offsetPerCard.x), (int) (currentPoint.y + offset * offsetPerCard.y));
        }

        // Only a left-handed narrow layout reverses the array, so index 0 becomes the leftmost
        // point. A single point is left unchanged.
        if (this.getDirection() == -1 && metrics instanceof NarrowPileMetrics) {
            for (int i = 0; i < cardPoints.length / 2; ++i) {
                Point temp = cardPoints[i];
                cardPoints[i] = cardPoints[cardPoints.length - 1 - i];
                cardPoints[cardPoints.length - 1 - i] = temp;
            }
        }

        return cardPoints;
    }

    public void setMetrics(PileMetrics pileMetrics) {
        this.metrics = pileMetrics;
    }

    /**
     * Tests only the x range of the foundation base point, and the bounds are strict, so x exactly
     * on either edge returns false. It returns false while the base point is null.
     */
    public boolean containsX(float x) {
        boolean contains = false;
        PointF basePoint = this.getBasePoint();
        if (basePoint != null) {
            float basePointX = basePoint.x;
            float baseRightX = basePointX + this.metrics.getCardWidth();
            if (basePointX < x && x < baseRightX) {
                contains = true;
            }
        }

        return contains;
    }
}
