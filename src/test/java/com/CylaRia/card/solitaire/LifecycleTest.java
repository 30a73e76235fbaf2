/*
 * Checks that the Klondike activity survives its lifecycle. A stop followed by a fresh launch must
 * restore the same board, counters and stats. A rotation must lay the piles out again with wide
 * metrics, and the back key must ask before finishing. Each test starts with launch() and reads
 * the model through game(). board() turns the tableau, stock and waste into strings, so a whole
 * board can be compared with one equality.
 */
package com.CylaRia.card.solitaire;

import android.content.res.Configuration;
import android.view.View;
import android.widget.PopupWindow;

import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.model.GameStat;
import com.CylaRia.card.solitaire.ui.layout.WidePileMetrics;
import com.CylaRia.card.solitaire.util.DrawStat;
import com.CylaRia.card.solitaire.view.CardImageView;
import com.CylaRia.card.solitaire.view.HelpDialog;
import com.CylaRia.solitaire.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LifecycleTest extends AppTest {

    /**
     * Each card becomes rank/suit with a trailing ^ when it is face up, and each pile is closed by
     * "|". The last entry joins the stock and waste toString output, so both the card order and
     * the face state take part in the comparison.
     */
    private List<String> board() {
        List<String> board = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            for (Card card : game().getTableau(i)) {
                board.add(card.getRank() + "/" + card.getSuit() + (card.isFaceUp() ? "^" : ""));
            }
            board.add("|");
        }
        board.add(game().getStock().toString() + game().getWaste());
        return board;
    }

    private DrawStat stats() throws Exception {
        // Takes the presenter's stats by reflection and returns the draw-one record, whose count
        // is compared before and after the restart.
        return ((GameStat) get(get(activity, "gamePresenter"), "stats")).getDraw1Stat();
    }

    @Test
    public void stopSavesAndTheNextStartShowsTheSameGame() throws Exception {
        launch();
        int[] move = dealWithTableauMove();
        tap(top(game().getTableau(move[0])));
        idle(4000);
        List<String> board = board();
        int seconds = game().getSeconds();
        int played = stats().getCount();
        controller.pause().stop();

        // Pausing and then stopping is the path that must save the game. After clearSingletons(),
        // the relaunch has to reproduce the board, the labels and the time exactly.
        clearSingletons();
        launch();
        assertEquals(board, board());
        assertEquals("Score:  5", text(R.id.score_label));
        assertEquals("Moves:  1", text(R.id.move_label));
        assertEquals(seconds, game().getSeconds());
        idle(2500);
        // The clock resumes from the saved value. For example, with 4 seconds saved, 2.5 s of
        // idling must show "Time:  0:05".
        assertEquals(String.format("Time:  0:%02d", seconds + 1), text(R.id.time_label));
        assertTrue(played > 0);
        // The restored game is not counted as a new one, so the draw-one count stays the same.
        assertEquals(played, stats().getCount());
    }

    @Test
    public void rotationLaysTheBoardOutForTheNewShape() throws Exception {
        launch();
        nearlyWon(12);
        for (int suit = 0; suit < 4; suit++) {
            tap(game().getTableau(suit).get(0));
        }
        // Tapping the bottom card of piles 0 to 3 finishes a nearlyWon(12) board, and once the
        // animations end the helpDialog is showing.
        idle(6000);
        HelpDialog result = (HelpDialog) get(activity, "helpDialog");
        assertTrue(result.isShowing());
        int portraitLeft = piles(activity, "tableauPiles")[6].getLeft();

        // The qualifiers are switched to land before configurationChange so that resources resolve
        // for landscape. Only then can the activity pick WidePileMetrics and move tableau pile 6.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        idle(1000);
        assertFalse(result.isShowing());
        assertTrue(get(activity, "pileMetrics") instanceof WidePileMetrics);
        CardImageView pile = piles(activity, "tableauPiles")[6];
        assertNotEquals(portraitLeft, pile.getLeft());
        assertTrue(pile.getRight() <= activity.findViewById(R.id.mainBoard).getWidth());
        CardImageView foundation = piles(activity, "foundationPiles")[0];
        // After the new layout, the view of the top foundation card must sit exactly on the
        // foundation pile view, not where it stood in portrait.
        assertEquals(foundation.getLeft(), activity.getCardView(top(game().getFoundation(0))).getLeft());
        assertEquals(foundation.getTop(), activity.getCardView(top(game().getFoundation(0))).getTop());
    }

    @Test
    public void backKeyAsksBeforeQuitting() {
        launch();
        // The first back press only opens a popup. Answering No closes it and the activity keeps
        // running, while Yes on a second popup finishes it.
        activity.onBackPressed();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.tvNo).performClick();
        assertFalse(popup.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tvYes).performClick();
        assertTrue(activity.isFinishing());
    }
}
