/*
 * Holds the card size, spacing and anchor points for one board size. The constructor stores only
 * the width, height and padding. Every other field stays 0 or null until a subclass's layout()
 * fills it in, so layout() must run before any getter is used. PileLayout reads these values to
 * place each pile.
 */
package com.CylaRia.card.solitaire.ui.layout;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;

public abstract class PileMetrics {
    /**
     * The top-left of the first tableau column. Later columns step right from it.
     */
    protected PointF firstOrigin;
    protected float height;
    /**
     * The anchor from which PileLayout.computeOrigin positions the waste.
     */
    protected PointF lastPoint;
    protected float margin;
    protected Point originPoint;
    protected float padding;
    protected PointF pileOrigin;
    protected float width;
    protected float cardHeight;
    protected float cardWidth;
    /**
     * Narrow metrics set −1. Wide metrics set a whole-pixel width.
     */
    protected float stackLimit;
    /**
     * The offset between successive waste cards.
     */
    protected PointF cardOffset;
    /**
     * The offset between foundation slots. An axis left at zero gets no step from PileLayout.
     */
    protected PointF offsetPerCard;
    protected float stepX;
    protected float stepY;
    /**
     * Used by getCardStep for face-down cards, while stepY is used for face-up ones. Both
     * subclasses set it to stepY / 2.5.
     */
    protected float stepYSmall;

    public PileMetrics(float width, float height, float padding) {
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * Landscape gives wide metrics; any other orientation gives narrow.
     */
    public static PileMetrics create(float viewWidth, float viewHeight, float padding, int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE ?
                new WidePileMetrics(viewWidth, viewHeight, padding) :
                new NarrowPileMetrics(viewWidth, viewHeight, padding);
    }

    public abstract void layout();

    public abstract float getFanOffset();

    public float getWidth() {
        return this.width;
    }

    public float getMargin() {
        return this.margin;
    }

    public PointF getFirstOrigin() {
        return this.firstOrigin;
    }

    /**
     * These getters are package-private, so only classes in the layout package can call them.
     */
    PointF getPileOrigin() {
        return this.pileOrigin;
    }

    Point getOriginPoint() {
        return this.originPoint;
    }

    PointF getLastPoint() {
        return this.lastPoint;
    }

    public PointF getOffsetPerCard() {
        return this.offsetPerCard;
    }

    public PointF getCardOffset() {
        return this.cardOffset;
    }

    public float getCardHeight() {
        return this.cardHeight;
    }

    public float getCardWidth() {
        return this.cardWidth;
    }

    public float getStackLimit() {
        return this.stackLimit;
    }

    public float getStepY() {
        return this.stepY;
    }

    public float getStepX() {
        return this.stepX;
    }

    public float getStepYSmall() {
        return this.stepYSmall;
    }
}
