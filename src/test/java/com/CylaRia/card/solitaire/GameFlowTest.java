/*
 * End-to-end tests of hints, the game clock and the new-game dialog, all driven through real
 * clicks and touches. Positions are built by editing Klondike's lists directly (noMoves,
 * nearlyWon). Label changes are observed through a TextWatcher. Deals are compared as lines of
 * card numbers against the bundled win_klondike resource, and time passes only through idle on the
 * paused looper.
 */
package com.CylaRia.card.solitaire;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.model.MoveAction;
import com.CylaRia.card.solitaire.state.GameState;
import com.CylaRia.card.solitaire.view.CardImageView;
import com.CylaRia.solitaire.R;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class GameFlowTest extends AppTest {

    /** Tableau piles of one card each where nothing fits, and the given stock and waste. */
    private void noMoves(List<Card> stock, List<Card> waste) {
        // nearlyWon(0) clears every pile and leaves the foundations empty; only the tableau tops
        // below are then set.
        nearlyWon(0);
        // Every rank is even and none is an ace, so no top card is one rank below another and none
        // can go to a foundation.
        int[][] tops = {{2, 0}, {2, 3}, {4, 0}, {4, 3}, {6, 0}, {6, 3}, {8, 0}};
        for (int i = 0; i < 7; i++) {
            game().getTableau(i).clear();
            game().getTableau(i).add(faceUp(tops[i][0], tops[i][1]));
        }
        game().getStock().addAll(stock);
        game().getWaste().addAll(waste);
    }

    private CardImageView flyingCard() throws Exception {
        // Element 0 of the activity's flyingCards array is where hint and glow effects show a copy
        // of a card.
        return ((CardImageView[]) get(activity, "flyingCards"))[0];
    }

    /**
     * Tableau and stock as their list strings, used to show that playing a hint leaves the real
     * piles unchanged.
     */
    private String board() {
        StringBuilder board = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            board.append(game().getTableau(i)).append(' ');
        }
        return board.append(game().getStock()).toString();
    }

    /** Every text the hint label shows from now on. */
    private List<String> hintTexts() {
        // The watcher records every change to the hint label, so the sequence of hint messages can
        // be checked in order.
        final List<String> texts = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.hint_label)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    @Test
    public void hintPlaysMovesThenDrawRecycleOrNoMoreMoves() throws Exception {
        launch();
        // Redeals until the board has at least one move to hint.
        while (game().findAvailableMoves().isEmpty()) {
            newGame(R.id.tvRandom);
        }
        List<String> texts = hintTexts();
        int moves = game().findAvailableMoves().size();
        String before = board();
        click(R.id.btn_hint);
        // Waits one simulated second per hinted move.
        idle(moves * 1000L);
        for (int i = 1; i <= moves; i++) {
            assertEquals("Move " + i + " / " + moves, texts.get(i - 1));
        }
        assertEquals(before, board());

        noMoves(Arrays.asList(faceDown(9, 1)), new ArrayList<Card>());
        click(R.id.btn_hint);
        idle(2000);
        assertEquals("Draw a card", texts.get(texts.size() - 1));
        // Only the flying card shows the stock card; the stock still holds one card, so the hint
        // did not draw it.
        assertEquals(faceDown(9, 1), flyingCard().getCard());
        assertEquals(1, game().getStock().size());

        noMoves(new ArrayList<Card>(), Arrays.asList(faceUp(9, 1)));
        click(R.id.btn_hint);
        idle(2000);
        assertEquals("Turn the waste over", texts.get(texts.size() - 1));

        noMoves(new ArrayList<Card>(), new ArrayList<Card>());
        click(R.id.btn_hint);
        assertTrue(latestDialog().isShowing());
        // The dialog's first line is found as the first child of the container that holds its
        // tvRandom option.
        assertEquals("No more moves", ((TextView) ((ViewGroup) latestDialog().findViewById(R.id.tvRandom).getParent()).getChildAt(0)).getText().toString());
    }

    private static Card faceDown(int rank, int suit) {
        Card card = faceUp(rank, suit);
        card.setFaceUp(false);
        return card;
    }

    @Test
    public void idleHintGlowsAfterFifteenSecondsWithoutTouch() throws Exception {
        launch();
        int[] move = dealWithTableauMove();
        idle(10000);
        // Presses a card that fits nowhere, so the touch counts as activity without making a move;
        // the 15-second idle timer restarts from here.
        press(activity.getCardView(top(game().getTableau(move[2]))));
        idle(14900);
        // At 14.9 seconds after the touch, nothing glows yet.
        assertTrue(flyingCard().getCard().isEmpty());
        idle(200);
        // the first possible move's card glows (its copy on the flying card); on a fresh deal
        // that is a tableau move: the number of cards, then the source pile
        MoveAction first = game().findAvailableMoves().get(0);
        ArrayList<Card> pile = game().getTableau(first.getFromIndex());
        // The glowing card is the first card of the run being moved, size − count from the bottom
        // of its pile; for a pile of 5 and a move of 2 cards, that is index 3.
        assertEquals(pile.get(pile.size() - first.getCount()), flyingCard().getCard());
    }

    @Test
    public void clockTicksAfterFirstTouchCostsPointsAndStopsWhilePaused() throws Exception {
        launch();
        int[] move = dealWithTableauMove();
        assertEquals("Time:  0:00", text(R.id.time_label));
        idle(3000);
        // The clock stays at zero until the first touch, however long the test waits.
        assertEquals("Time:  0:00", text(R.id.time_label));
        tap(top(game().getTableau(move[0])));
        assertEquals("Time:  0:01", text(R.id.time_label));
        assertEquals("Score:  5", text(R.id.score_label));
        idle(9000);
        assertEquals("Time:  0:10", text(R.id.time_label));
        assertEquals("Score:  3", text(R.id.score_label));
        // While paused the clock does not advance; after resuming, half a second is enough for the
        // next tick.
        controller.pause();
        idle(5000);
        assertEquals("Time:  0:10", text(R.id.time_label));
        controller.resume();
        idle(500);
        assertEquals("Time:  0:11", text(R.id.time_label));
    }

    private List<String> winningDeals() throws Exception {
        // One deal per line, read in file order, so list index i is line i.
        BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(R.raw.win_klondike)));
        List<String> lines = new ArrayList<>();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
        }
        return lines;
    }

    /** The deal as a line of win_klondike: card numbers of the tableau rows, then the stock. */
    private String dealtLine() {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            for (Card card : game().getTableau(i)) {
                // Card number is suit × 13 + rank, so numbers run from 1 to 52; for example, suit
                // 2 and rank 5 give 31.
                line.append(card.getSuit() * 13 + card.getRank()).append(' ');
            }
        }
        for (Card card : game().getStock()) {
            line.append(card.getSuit() * 13 + card.getRank()).append(' ');
        }
        // Drops the separator left after the last card.
        return line.toString().trim();
    }

    /**
     * Opens Settings, then Statistics, and reads column 1 of row 1 in the draw-one table, then
     * closes the dialog with its negative button.
     */
    private String lostDrawOne() {
        click(R.id.btn_setting);
        clickInDialog(R.id.rlStat);
        TableRow lost = (TableRow) ((TableLayout) latestDialog().findViewById(R.id.draw1table)).getChildAt(1);
        String text = ((TextView) lost.getChildAt(1)).getText().toString();
        clickInDialog(R.id.negativeButton);
        return text;
    }

    @Test
    public void newGameDealsRandomWinningOrTheSameDeal() throws Exception {
        launch();
        List<String> deals = winningDeals();

        // randomIndex is read before the click, because the winning deal that follows is expected
        // to be deals.get(index).
        int index = (Integer) get(game(), "randomIndex");
        click(R.id.btn_play);
        clickInDialog(R.id.tvWinning);
        // the deal starts from the stock and ends, animated, on the tableau
        CardImageView stockPile = (CardImageView) get(activity, "stockPile");
        // Right after the click the top card view is still at the stock position and input is
        // locked; both change once the deal animation ends.
        assertEquals(stockPile.getLeft(), activity.getCardView(top(game().getTableau(6))).getLeft());
        assertTrue(GameState.isLocked());
        idle(3000);
        assertEquals(deals.get(index), dealtLine());
        assertFalse(GameState.isLocked());
        assertEquals(piles(activity, "tableauPiles")[6].getLeft(), activity.getCardView(top(game().getTableau(6))).getLeft());
        // The abandoned launch deal shows up as one lost draw-one game.
        assertEquals("1", lostDrawOne());

        int[] move = dealWithTableauMove();
        String dealt = dealtLine();
        // A random deal is expected not to match any line of the winning list.
        assertFalse(deals.contains(dealt));
        tap(top(game().getTableau(move[0])));
        // The tap's move changes the piles, so the replay below must restore the original deal.
        assertNotEquals(dealt, dealtLine());
        newGame(R.id.tvReplay);
        assertEquals(dealt, dealtLine());

        click(R.id.btn_setting);
        // With draw three switched on, consecutive winning deals come from consecutive lines, 2076
        // and then 2077, of the same file.
        clickInDialog(R.id.dialog_draw3_switch);
        latestDialog().dismiss();
        newGame(R.id.tvWinning);
        assertEquals(deals.get(2076), dealtLine());
        newGame(R.id.tvWinning);
        assertEquals(deals.get(2077), dealtLine());
    }
}
