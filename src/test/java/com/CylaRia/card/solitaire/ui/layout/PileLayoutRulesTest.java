/*
 * Checks the pile positions PileLayout computes from PileMetrics on a 1080x1920 screen and a
 * 1920x1080 one, each with the stock on either hand. In both, the seven tableau columns must run
 * left to right without overlap and stay inside the width. There must also be four distinct
 * foundation points, three waste points for true and one for false, and a card step for true that
 * equals the metrics' stepY and exceeds the step for false.
 */
package com.CylaRia.card.solitaire.ui.layout;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PileLayoutRulesTest {

    /**
     * layout() runs here so every test reads computed sizes.
     */
    private static PileMetrics metrics(int width, int height, int orientation) {
        PileMetrics m = PileMetrics.create(width, height, 20, orientation);
        m.layout();
        return m;
    }

    /** Rules both hands share: columns side by side inside the width, distinct foundations, waste fan. */
    private static void assertCommonRules(PileMetrics m, PileLayout layout, String hand) {
        // Each column must start at or after the previous column's right edge; starting from 0
        // also keeps the first column on screen.
        float lastEnd = 0;
        for (int i = 0; i < 7; i++) {
            Point p = layout.getTableauPoint(i);
            assertTrue(hand + " column " + i + " clear of the one before", p.x >= lastEnd);
            lastEnd = p.x + m.getCardWidth();
            assertTrue(hand + " column " + i + " inside the width", lastEnd <= m.getWidth());
        }
        // Point compares by x and y, so the set collapses foundations that share a position.
        Set<Point> foundations = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            foundations.add(layout.getFoundationPoint(i));
        }
        assertEquals(hand + " distinct foundations", 4, foundations.size());
        assertEquals(3, layout.getWastePoints(true).length);
        assertEquals(1, layout.getWastePoints(false).length);
        assertEquals(m.getStepY(), layout.getCardStep(true), 0f);
        assertTrue(layout.getCardStep(true) > layout.getCardStep(false));
    }

    @Test
    public void portraitLayoutKeepsColumnsInsideAndStockOnTheHandSide() {
        PileMetrics m = metrics(1080, 1920, 1);
        assertTrue(m instanceof NarrowPileMetrics);
        for (boolean leftHand : new boolean[]{false, true}) {
            PileLayout layout = PileLayout.create(m, leftHand);
            assertCommonRules(m, layout, leftHand ? "left hand" : "right hand");
            int stockX = layout.getStockPoint().x;
            if (leftHand) {
                // For the left hand the whole stock card, right edge included, must lie in the
                // left half; for the right hand only its left edge must pass the middle.
                assertTrue("stock on the left", stockX + m.getCardWidth() < m.getWidth() / 2);
            } else {
                assertTrue("stock on the right", stockX > m.getWidth() / 2);
            }
        }
    }

    @Test
    public void landscapeLayoutKeepsColumnsInsideAndStockOnTheHandSide() {
        PileMetrics m = metrics(1920, 1080, 2);
        assertTrue(m instanceof WidePileMetrics);
        for (boolean leftHand : new boolean[]{false, true}) {
            PileLayout layout = PileLayout.create(m, leftHand);
            assertCommonRules(m, layout, leftHand ? "left hand" : "right hand");
            int stockX = layout.getStockPoint().x;
            // Landscape checks only the stock's left edge against the middle.
            assertTrue(leftHand ? stockX < m.getWidth() / 2 : stockX > m.getWidth() / 2);
        }
    }
}
