/*
 * Checks DrawStat's counters and derived figures. setCount adds deals without wins, record(time,
 * score, moves, undos) adds a win, and reset returns everything to zero.
 */
package com.CylaRia.card.solitaire.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DrawStatRulesTest {

    private static void assertStat(DrawStat s, int played, int won, int lost, int shortest, int longest,
            int average, int fewest, int most, int undos, int high) {
        assertEquals("played", played, s.getCount());
        assertEquals("won", won, s.getWonCount());
        assertEquals("lost", lost, s.getLostCount());
        assertEquals("shortest", shortest, s.getShortestWinTime());
        assertEquals("longest", longest, s.getLongestWinTime());
        assertEquals("average", average, s.getAverageWinTime());
        assertEquals("fewest", fewest, s.getFewestWinMoves());
        assertEquals("most", most, s.getMostWinMoves());
        assertEquals("undos", undos, s.getUndoCount());
        assertEquals("high score", high, s.getHighScore());
    }

    @Test
    public void recordedWinsGiveCountsExtremesAverageAndHighScore() {
        DrawStat s = new DrawStat();
        s.setCount(2); // two deals left unfinished, as GamePresenter.recordAttempt counts them
        assertStat(s, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0);

        // Lost is played minus won: setCount(2) and one record give 3 played, 1 won and 2 lost.
        s.record(300, 500, 120, 2);
        assertStat(s, 3, 1, 2, 300, 300, 300, 120, 120, 2, 500);
        s.record(100, 700, 150, 0);
        s.record(200, 600, 90, 3);
        // The average of 300, 100 and 200 is 200, the undos add up to 5, and the high score is the
        // best of 500, 700 and 600.
        assertStat(s, 5, 3, 2, 100, 300, 200, 90, 150, 5, 700);
    }

    @Test
    public void resetClearsEverything() {
        DrawStat s = new DrawStat();
        s.setCount(4);
        s.record(100, 700, 150, 1);
        s.reset();
        assertStat(s, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // After reset the next win sets every extreme fresh instead of comparing against old
        // values.
        s.record(400, 10, 200, 0);
        assertStat(s, 1, 1, 0, 400, 400, 400, 200, 200, 0, 10);
    }
}
