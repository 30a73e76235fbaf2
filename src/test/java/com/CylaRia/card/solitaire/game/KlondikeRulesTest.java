/*
 * Tests the Klondike rules one at a time on boards laid out by hand. setUp deals the single row
 * rotation(0) and keeps every resulting Card under a two-letter name, so lay can clear all
 * thirteen piles and put those same objects back in any arrangement. s, str and board print piles
 * in the same notation, with "-" before a face-down card, so a whole board can be compared as one
 * string before and after moves, undo, save and load. The tests push history for tryMoveToTableau
 * and tryMoveToFoundation themselves. autoMove and autoMoveToFoundation record their own history,
 * as the undo calls after them show.
 */
package com.CylaRia.card.solitaire.game;

import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.model.MoveAction;
import com.CylaRia.card.solitaire.model.MoveAction.ActionType;
import com.CylaRia.card.solitaire.model.MoveAction.Position;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.CylaRia.card.solitaire.model.MoveAction.Position.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class KlondikeRulesTest {

    /**
     * The rank index is rank - 1 and the suit index is the suit, so the ace of diamonds (rank 1,
     * suit 1) is "Ad".
     */
    private static final String RANKS = "A23456789TJQK", SUITS = "cdhs";
    /**
     * Every pile key that lay clears and board prints, in print order.
     */
    private static final String[] PILES = {"S", "W", "F0", "F1", "F2", "F3", "T0", "T1", "T2", "T3", "T4", "T5", "T6"};

    private Klondike game;
    private final Map<String, Card> cards = new HashMap<>();

    @Before
    public void setUp() {
        // Only one row is given, so the constructor must deal it. The stock and tableau then hold
        // all 52 cards, which is why the waste and foundations need not be scanned.
        game = new Klondike(new int[][]{rotation(0)});
        for (String key : new String[]{"S", "T0", "T1", "T2", "T3", "T4", "T5", "T6"}) {
            for (Card c : pile(game, key)) {
                cards.put(name(c), c);
            }
        }
    }

    /** The deck 1..52 rotated left by k: it starts with card number k + 1. */
    private static int[] rotation(int k) {
        // Position i of row k holds (k + i) % 52 + 1, so rotation(50) begins 51, 52, 1, 2.
        int[] p = new int[52];
        for (int i = 0; i < 52; i++) {
            p[i] = (k + i) % 52 + 1;
        }
        return p;
    }

    private static String name(Card c) {
        // Throws StringIndexOutOfBoundsException for a rank outside 1..13 or a suit outside 0..3.
        return RANKS.charAt(c.getRank() - 1) + "" + SUITS.charAt(c.getSuit());
    }

    private Card c(String name) {
        return cards.get(name);
    }

    /** S stock, W waste, F0..F3 foundations, T0..T6 tableau. */
    private static List<Card> pile(Klondike g, String key) {
        // Only the first character picks the kind of pile. F and T read the second character as
        // the pile index, so "T6" is tableau 6. Any other first letter falls to the tableau
        // branch.
        switch (key.charAt(0)) {
            case 'S': return g.getStock();
            case 'W': return g.getWaste();
            case 'F': return g.getFoundation(key.charAt(1) - '0');
            default: return g.getTableau(key.charAt(1) - '0');
        }
    }

    /** Empties the board and lays out e.g. "T0 -9s 5h; W Ad": "-" marks a face-down card. */
    private void lay(String spec) {
        // Clearing first makes the spec the whole board: piles it does not name stay empty, and
        // lay("") leaves all thirteen empty.
        for (String key : PILES) {
            pile(game, key).clear();
        }
        for (String part : spec.split(";")) {
            String[] t = part.trim().split(" +");
            for (int i = 1; i < t.length; i++) {
                // A name that is not one of the 52 yields null and then a NullPointerException at
                // setFaceUp.
                Card card = c(t[i].replace("-", ""));
                // The face-up state is set on the shared Card object, so it carries into later
                // checks until another lay or a move changes it.
                card.setFaceUp(!t[i].startsWith("-"));
                pile(game, t[0]).add(card);
            }
        }
    }

    private static String str(List<Card> pile) {
        StringBuilder sb = new StringBuilder();
        for (Card c : pile) {
            // Names are separated by single spaces, so an empty pile prints as "".
            sb.append(sb.length() > 0 ? " " : "").append(c.isFaceUp() ? "" : "-").append(name(c));
        }
        return sb.toString();
    }

    private String s(String key) {
        return str(pile(game, key));
    }

    private static String board(Klondike g) {
        StringBuilder sb = new StringBuilder();
        for (String key : PILES) {
            // Produces e.g. "S[-6s]W[2s]F0[]..." over all thirteen keys, so any card out of place
            // or flipped changes the string.
            sb.append(key).append('[').append(str(pile(g, key))).append(']');
        }
        return sb.toString();
    }

    private ArrayList<Card> cards(String names) {
        ArrayList<Card> l = new ArrayList<>();
        // Names are split on single spaces and kept in order. The list is compared by equals
        // against what the game returns.
        for (String n : names.split(" ")) {
            l.add(c(n));
        }
        return l;
    }

    /** A move as GamePresenter records it: number of cards, source index, destination index. */
    private static MoveAction move(Position from, Position to, int count, int src, int dest) {
        // The constructor takes from, to, count, source index and destination index, in that
        // order.
        return new MoveAction(ActionType.ACTION_MOVE, from, to, count, src, dest);
    }

    private static MoveAction faceUp(int pile) {
        // A flip of the top card of one tableau pile, recorded as a move within that pile.
        return new MoveAction(ActionType.ACTION_FACE_UP, POS_TABLEAU, POS_TABLEAU, 1, pile, pile);
    }

    /** The seed number of the first card of pile 0. */
    private static int first(Klondike g) {
        Card c = g.getTableau(0).get(0);
        // The seed number is suit * 13 + rank, giving 1..52: the ace of clubs is 1 and the ace of
        // diamonds is 14.
        return c.getSuit() * 13 + c.getRank();
    }

    @Test
    public void dealTakesSeededIndexInDrawThreeAndRandomIndexInDrawOne() {
        // 2080 rows. Row i is rotation(i % 52), so its first seed is i % 52 + 1, and first(g) - 1
        // gives the dealt row modulo 52, as the assertions rely on.
        int[][] seeds = new int[52 * 40][];
        for (int i = 0; i < seeds.length; i++) {
            seeds[i] = rotation(i % 52);
        }
        Klondike g = new Klondike(seeds);
        int r = first(g) - 1;
        g.deal(seeds);
        // In draw one, each deal moves on by one row from the constructor's deal.
        assertEquals("draw one takes the next row", (r + 1) % 52, first(g) - 1);

        g.setDrawThree(true);
        g.deal(seeds);
        // Here the draw-three rows run from 2076 to 2079. deal gives 2076, the shuffled deal
        // advances nothing, the next plain deal gives 2077, then come 2078 and 2079, and the deal
        // after that wraps back to 2076.
        assertEquals("draw three starts at row 2076", 2076 % 52, first(g) - 1);
        g.setShuffle(true);
        g.deal(seeds);
        g.setShuffle(false);
        g.deal(seeds);
        assertEquals("a shuffled deal does not advance", 2077 % 52, first(g) - 1);
        g.deal(seeds);
        g.deal(seeds);
        g.deal(seeds);
        assertEquals("past the last row it wraps to 2076", 2076 % 52, first(g) - 1);
    }

    @Test
    public void tableauTakesOtherColourOneRankDownOrAKingOnAnEmptyPile() {
        // T1 has a face-down 9c under 5h 4c, to show that moving them leaves it face down:
        // tryMoveToTableau does not flip it.
        lay("T0 6s; T1 -9c 5h 4c; T2 5c; T3 4d; T4 Kd Qs");
        assertFalse("same colour", game.tryMoveToTableau(cards("5c"), 0));
        assertFalse("not one rank down", game.tryMoveToTableau(cards("4d"), 0));
        // T5 is empty because lay named no cards for it.
        assertFalse("only a king on an empty pile", game.tryMoveToTableau(cards("Qs"), 5));
        assertEquals("-9c 5h 4c", s("T1"));

        // getSequenceFrom returns the card and all cards above it, so both 5h and 4c move onto 6s.
        assertTrue(game.tryMoveToTableau(game.getSequenceFrom(c("5h")), 0));
        assertEquals("6s 5h 4c", s("T0"));
        assertEquals("-9c", s("T1"));
        assertTrue(game.tryMoveToTableau(game.getSequenceFrom(c("Kd")), 5));
        assertEquals("Kd Qs", s("T5"));
        assertEquals("", s("T4"));
    }

    @Test
    public void foundationTakesAnAceWhenEmptyThenTheSameSuitOneUp() {
        lay("T0 2c; T1 2d; T2 3d; W Ad");
        assertFalse("no ace on an empty foundation", game.tryMoveToFoundation(c("2d"), 0));
        // A successful move also removes the card from its source pile, here the waste.
        assertTrue(game.tryMoveToFoundation(c("Ad"), 0));
        assertEquals("", s("W"));
        assertFalse("other suit", game.tryMoveToFoundation(c("2c"), 0));
        assertFalse("not one up", game.tryMoveToFoundation(c("3d"), 0));
        assertTrue(game.tryMoveToFoundation(c("2d"), 0));
        assertEquals("Ad 2d", s("F0"));
        assertEquals("", s("T1"));
    }

    @Test
    public void drawMovesCardsFromTheStockFrontToTheWasteEnd() {
        // Cards are drawn from the front of the stock list, index 0, and added face up to the end
        // of the waste.
        lay("S -2s -3s -4s -5s -6s");
        game.drawCards();
        assertEquals("2s", s("W"));
        game.setDrawThree(true);
        game.drawCards();
        // Three cards, 3s, 4s and 5s, follow the one drawn in draw one.
        assertEquals("2s 3s 4s 5s", s("W"));
        assertEquals("-6s", s("S"));
        game.drawCards();
        assertEquals("a short stock gives what is left", "2s 3s 4s 5s 6s", s("W"));
        // A draw from an empty stock leaves both piles unchanged.
        game.drawCards();
        assertEquals("", s("S"));
        assertEquals(5, game.getWaste().size());
    }

    @Test
    public void recycleNeedsAnEmptyStockAndKeepsTheWasteOrderFaceDown() throws Exception {
        lay("S -9h; W 2s 3s 4s");
        // Any exception counts. What matters is that the stock is untouched afterwards.
        try {
            game.recycleWaste();
            fail("recycling with cards in the stock must throw");
        } catch (Exception expected) {
            assertEquals("-9h", s("S"));
        }
        game.getStock().clear();
        // The waste keeps its order in the stock, so its first card is the first drawn again, and
        // every card turns face down.
        game.recycleWaste();
        assertEquals("-2s -3s -4s", s("S"));
        assertEquals("", s("W"));
    }

    @Test
    public void recyclePenaltyIsHundredInDrawOneAndTwentyEveryThirdInDrawThree() {
        game.setScore(250);
        // Draw one takes 100 per recycle, so 250 becomes 150.
        game.applyRecyclePenalty();
        assertEquals(150, game.getScore());
        game.setScore(50);
        game.applyRecyclePenalty();
        assertEquals("clamped at 0", 0, game.getScore());

        game.setDrawThree(true);
        game.setScore(100);
        // Of recycles 1 to 6, counts 3 and 6 each take 20, so the score goes 100, then 80, then
        // 60.
        for (int count = 1; count <= 6; count++) {
            game.setRecycleCount(count); // GamePresenter counts the recycle before the penalty
            game.applyRecyclePenalty();
        }
        assertEquals("only recycles 3 and 6 cost 20", 60, game.getScore());
    }

    @Test
    public void undoRevertsEachRecordedMoveWithItsFlip() {
        // Each move below is made with a rules method. Any card it reveals is turned by hand, and
        // the move is pushed as one history entry with the flip after it, so undo must reverse
        // both.
        lay("T0 -9s 5h 4c; T1 -Kd 6s; T2 -Qh Ac; F2 Ah 2h 3h; W Jc Ad");
        String start = board(game);

        assertTrue(game.tryMoveToFoundation(c("Ad"), 0));
        game.pushHistory(Arrays.asList(move(POS_WASTE, POS_FOUNDATION, 1, 0, 0)));
        assertTrue(game.tryMoveToFoundation(c("Ac"), 1));
        c("Qh").setFaceUp(true);
        game.pushHistory(Arrays.asList(move(POS_TABLEAU, POS_FOUNDATION, 1, 2, 1), faceUp(2)));
        assertTrue(game.tryMoveToTableau(game.getSequenceFrom(c("5h")), 1));
        c("9s").setFaceUp(true);
        game.pushHistory(Arrays.asList(move(POS_TABLEAU, POS_TABLEAU, 2, 0, 1), faceUp(0)));
        assertTrue(game.tryMoveToTableau(cards("Jc"), 2));
        game.pushHistory(Arrays.asList(move(POS_WASTE, POS_TABLEAU, 1, 0, 2)));
        assertTrue(game.tryMoveToTableau(cards("3h"), 1));
        game.pushHistory(Arrays.asList(move(POS_FOUNDATION, POS_TABLEAU, 1, 2, 1)));
        assertEquals("-Kd 6s 5h 4c 3h", s("T1"));

        // Undo returns the cards it moved back, here 3h from T1 to F2.
        assertEquals(cards("3h"), game.undo());
        assertEquals("Ah 2h 3h", s("F2"));
        game.undo();
        assertEquals("Jc", s("W"));
        // Undoing the 5h 4c move also turns 9s face down again. The returned list holds 9s ahead
        // of the moved cards.
        assertEquals(cards("9s 5h 4c"), game.undo());
        assertEquals("-9s 5h 4c", s("T0"));
        game.undo();
        game.undo();
        // Five undos, one per entry, restore the exact starting board string, face-down states
        // included.
        assertEquals(start, board(game));
        assertFalse(game.canUndo());
        // getUndoCount counts the five undos made so far. The sixth below finds no history and
        // returns an empty list.
        assertEquals(5, game.getUndoCount());
        assertTrue("nothing left to undo", game.undo().isEmpty());
    }

    @Test
    public void undoOfADrawOrRecycleRestoresStockAndWaste() throws Exception {
        lay("S -2s -3s -4s -5s -6s -7s");
        game.setDrawThree(true);
        game.drawCards();
        // A draw is recorded as stock to waste with getDrawCount cards. After the second draw the
        // stock is empty.
        game.pushHistory(Arrays.asList(move(POS_STOCK, POS_WASTE, game.getDrawCount(), 0, 0)));
        game.drawCards();
        game.pushHistory(Arrays.asList(move(POS_STOCK, POS_WASTE, game.getDrawCount(), 0, 0)));
        String drawn = board(game);

        game.recycleWaste();
        // A recycle is recorded as waste to stock with the number of cards now in the stock, six.
        game.pushHistory(Arrays.asList(move(POS_WASTE, POS_STOCK, game.getStock().size(), 0, 0)));
        game.undo();
        assertEquals(drawn, board(game));
        game.undo();
        // Undoing the second draw puts 5s 6s 7s back face down at the stock front and leaves the
        // first three cards in the waste.
        assertEquals("2s 3s 4s", s("W"));
        assertEquals("-5s -6s -7s", s("S"));
    }

    @Test
    public void autoMovePrefersFoundationThenFirstFittingPileAndScores() {
        // F0 holds Ac so that 2c can go home. T2 and T3 both fit 5d, to show which pile is chosen.
        lay("F0 Ac; T0 -9s 2c; T1 3h; T2 6c; T3 6s; T4 -Qd 8h 7c; W 5d");
        game.setScore(100);
        // Moving 2c home exposes 9s and turns it face up. The result lists the revealed card
        // before the moved one, and the score goes from 100 to 110.
        assertEquals("revealed card first", cards("9s 2c"), game.autoMove(c("2c")));
        assertEquals("Ac 2c", s("F0"));
        assertEquals("9s", s("T0"));
        assertEquals(110, game.getScore());

        // Waste to tableau adds 5, from 110 to 115.
        assertEquals(cards("5d"), game.autoMove(c("5d")));
        assertEquals("first fitting pile", "6c 5d", s("T2"));
        assertEquals(115, game.getScore());

        // 2c is now the top of F0 and fits on 3h. Taking it back costs 15, from 115 to 100.
        assertEquals(cards("2c"), game.autoMove(c("2c")));
        assertEquals("3h 2c", s("T1"));
        assertEquals("from a foundation costs 15", 100, game.getScore());

        // Tapping 8h moves 8h 7c onto 9s and reveals Qd, which comes first in the list. The score
        // goes from 100 to 105, and undo turns Qd face down again.
        assertEquals(cards("Qd 8h 7c"), game.autoMove(c("8h")));
        assertEquals("9s 8h 7c", s("T0"));
        assertEquals(105, game.getScore());
        game.undo();
        assertEquals("-Qd 8h 7c", s("T4"));
        assertEquals("9s", s("T0"));
    }

    @Test
    public void autoMoveLeavesStockFaceDownAndUnplayableCards() {
        lay("S -Ah; T0 -Ad 4h; T1 9c");
        String start = board(game);
        // null, a stock card, a face-down card and a card with no target all give an empty list,
        // no score and no history.
        assertTrue(game.autoMove(null).isEmpty());
        assertTrue(game.autoMove(c("Ah")).isEmpty());
        assertTrue(game.autoMove(c("Ad")).isEmpty());
        assertTrue(game.autoMove(c("4h")).isEmpty());
        assertEquals(start, board(game));
        assertEquals(0, game.getScore());
        assertFalse(game.canUndo());
    }

    @Test
    public void findAvailableMovesAndHasPossibleMoveSeeClearMoves() {
        lay("T0 -2c 9h; T1 Ts; W Ad");
        List<MoveAction> moves = game.findAvailableMoves();
        // The waste ace to a foundation comes first, then 9h onto Ts.
        assertEquals(2, moves.size());
        assertEquals(Arrays.asList(POS_WASTE, POS_FOUNDATION), Arrays.asList(moves.get(0).getFrom(), moves.get(0).getTo()));
        MoveAction nine = moves.get(1);
        assertEquals(POS_TABLEAU, nine.getTo());
        // 1 card from pile 0 to pile 1, in the order GamePresenter uses
        assertEquals(Arrays.asList(1, 0, 1), Arrays.asList(nine.getCount(), nine.getFromIndex(), nine.getToIndex()));
        lay("T0 -2c 9h; T1 Th");
        // Th is red like 9h, so nothing fits.
        assertTrue("nothing fits", game.findAvailableMoves().isEmpty());

        lay("T0 -2c 9h; T1 Th; S -Ah -5c -9d");
        // hasPossibleMove also looks through the stock, and Ah is reachable in draw one.
        assertTrue("draw one reaches every stock card", game.hasPossibleMove());
        game.setDrawThree(true);
        // Draw three reaches only the 3rd, 6th and later stock positions. The third card here is
        // 9d, which is red like Th. With Ah moved to third, a move exists.
        assertFalse("draw three reaches only every third card", game.hasPossibleMove());
        lay("T0 -2c 9h; T1 Th; S -5c -9d -Ah");
        assertTrue(game.hasPossibleMove());
    }

    @Test
    public void autoFinishNeedsAllCardsUpAndInDrawThreeAnEmptyStockAndOneWasteCard() {
        // All tableau cards are face up, while the stock and waste are not empty.
        lay("T0 Kc Qh; T3 Kd; S -2s; W 3s 4s");
        assertTrue("draw one ignores stock and waste", game.isAutoFinishable());
        c("Kc").setFaceUp(false);
        assertFalse(game.isAutoFinishable());
        c("Kc").setFaceUp(true);

        game.setDrawThree(true);
        assertFalse("stock not empty", game.isAutoFinishable());
        game.getStock().clear();
        // In draw three, once the stock is empty, one waste card passes and two do not.
        assertFalse("two waste cards", game.isAutoFinishable());
        game.getWaste().remove(0);
        assertTrue(game.isAutoFinishable());
    }

    @Test
    public void autoMoveToFoundationTakesTableauTopsBeforeTheWaste() {
        lay("F0 Ac; T0 9h; T2 2c; W Ad");
        // Tableau tops are tried first, so 2c goes to F0 even though the waste Ad could also move.
        assertEquals(cards("2c"), game.autoMoveToFoundation());
        assertEquals("Ac 2c", s("F0"));
        assertEquals(cards("Ad"), game.autoMoveToFoundation());
        // Ad cannot join the clubs on F0, so it goes to the first empty foundation, F1.
        assertEquals("first empty foundation", "Ad", s("F1"));
        // Two foundation moves at 10 each take the score from 0 to 20.
        assertEquals(20, game.getScore());
        assertTrue(game.autoMoveToFoundation().isEmpty());
        // Each automatic move is recorded, so the two undos return Ad to the waste and then 2c to
        // T2.
        game.undo();
        assertEquals("Ad", s("W"));
        game.undo();
        assertEquals("2c", s("T2"));
    }

    @Test
    public void solvedNeedsFourFullFoundations() {
        lay("");
        for (int s = 0; s < 4; s++) {
            for (int r = 0; r < 13; r++) {
                // Cards go in rank order for each suit index, from clubs on F0 to spades on F3.
                game.getFoundation(s).add(c(RANKS.charAt(r) + "" + SUITS.charAt(s)));
            }
        }
        assertTrue(game.isSolved());
        // Moving the king of spades to a tableau leaves F3 with 12 cards, so the game is no longer
        // solved.
        game.getTableau(0).add(game.getFoundation(3).remove(12));
        assertFalse(game.isSolved());
    }

    @Test
    public void saveAndLoadKeepBoardScoreMovesAndHints() {
        // After a draw, autoMove(2d) must find a move, so the undo history is not empty before
        // saving.
        game.drawCards();
        assertFalse(game.autoMove(c("2d")).isEmpty());
        game.setScore(35);
        game.incrementMoveCount();
        game.incrementMoveCount();
        game.setSeconds(7);
        String saved = board(game);

        // load builds a new Klondike from the same Context, and the board string, counters and
        // undo history must all come back.
        game.save(RuntimeEnvironment.getApplication());
        Klondike loaded = Klondike.load(RuntimeEnvironment.getApplication());
        assertEquals(saved, board(loaded));
        assertEquals(35, loaded.getScore());
        assertEquals(2, loaded.getMoveCount());
        assertEquals(7, loaded.getSeconds());
        assertTrue(loaded.canUndo());
    }
}
