/*
 * Drives card moves through the real views: drags, taps, stock draws and recycling, undo and
 * auto-complete, together with the score each one sets. dealWithTableauMove() supplies pile
 * indices, used here as the source (move[0]), the target (move[1]) and a pile whose top card has
 * no legal place (move[2]). The tests then act through drag, tap or button clicks. They check both
 * the model from game() and the positions of the card views and the labels.
 */
package com.CylaRia.card.solitaire;

import android.animation.AnimationHandler;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.view.CardImageView;
import com.CylaRia.solitaire.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MovesTest extends AppTest {

    /**
     * Puts the running animators (the shake among them) at the given play time. Robolectric's
     * frames after an idle spell catch up in one go, so a shake is not seen by waiting.
     */
    private static void shakeFor(long millis) throws Exception {
        // The loop runs over a copy of the handler's callback list, so the list may change while
        // animators are repositioned without breaking the iteration.
        for (Object callback : new ArrayList<>((List<?>) get(AnimationHandler.getInstance(), "mAnimationCallbacks"))) {
            if (callback instanceof ValueAnimator) {
                ((ValueAnimator) callback).setCurrentPlayTime(millis);
            }
        }
    }

    @Test
    public void dragAndDrop() throws Exception {
        launch();
        int[] move = dealWithTableauMove();
        Card card = top(game().getTableau(move[0]));
        Card onto = top(game().getTableau(move[1]));
        // In a fresh Klondike deal, pile i holds i+1 cards, so index move[0] - 1 is the face-down
        // card just under the top one.
        Card below = game().getTableau(move[0]).get(move[0] - 1);
        int pileLeft = activity.getCardView(onto).getLeft();

        // an illegal drop (onto its own pile's neighbour that does not fit) goes back
        int wrong = -1;
        // Keeps the last pile, other than the source, whose top card cannot take this card, either
        // because its rank is not one higher or because its colour matches.
        for (int i = 0; i < 7; i++) {
            Card other = top(game().getTableau(i));
            if (i != move[0] && (other.getRank() != card.getRank() + 1 || other.isSameColor(card))) {
                wrong = i;
            }
        }
        int left = activity.getCardView(card).getLeft();
        int topY = activity.getCardView(card).getTop();
        // a drag that the system cancels ends, so the next one starts
        View view = activity.getCardView(card);
        touch(view, MotionEvent.ACTION_DOWN, left + 5, topY + 5);
        touch(view, MotionEvent.ACTION_CANCEL, left + 5, topY + 5);
        assertTrue(touch(view, MotionEvent.ACTION_DOWN, left + 5, topY + 5));
        touch(view, MotionEvent.ACTION_CANCEL, left + 5, topY + 5);
        drag(card, activity.getCardView(top(game().getTableau(wrong))));
        assertEquals(card, top(game().getTableau(move[0])));
        assertEquals(left, activity.getCardView(card).getLeft());
        assertEquals(topY, activity.getCardView(card).getTop());

        // A legal drop lands the card on the target's left edge, flips the card beneath it on the
        // source pile and scores 5, which the labels also show.
        drag(card, activity.getCardView(onto));
        assertEquals(card, top(game().getTableau(move[1])));
        assertEquals(pileLeft, activity.getCardView(card).getLeft());
        assertTrue(below.isFaceUp());
        assertEquals(5, game().getScore());
        assertEquals("Score:  5", text(R.id.score_label));
        assertEquals("Moves:  1", text(R.id.move_label));
    }

    @Test
    public void tapMovesToALegalPlaceOrShakes() throws Exception {
        launch();
        int[] move = dealWithTableauMove();
        // a card with no legal place stays and shakes
        CardImageView view = activity.getCardView(top(game().getTableau(move[2])));
        int left = view.getLeft();
        // The shake is caught by setting the animators to 20 ms of play time, where the rotation
        // must exceed 10 degrees. After idle(1000) it has ended at zero, and the card has neither
        // moved nor scored.
        press(view);
        shakeFor(20);
        assertTrue(Math.abs(view.getRotation()) > 10);
        idle(1000);
        assertEquals(0, view.getRotation(), 0);
        assertEquals(left, view.getLeft());
        assertEquals(0, game().getScore());

        Card card = top(game().getTableau(move[0]));
        tap(card);
        int to = -1;
        // The tap chooses the destination itself, so the test searches for the pile now topped by
        // the card. The card under it must be one rank higher and of the other colour.
        for (int i = 0; i < 7; i++) {
            if (top(game().getTableau(i)) == card) {
                to = i;
            }
        }
        Card under = game().getTableau(to).get(game().getTableau(to).size() - 2);
        assertTrue(under.getRank() == card.getRank() + 1 && !under.isSameColor(card));
        assertEquals(5, game().getScore());
    }

    @Test
    public void stockDrawsAndRecyclesWithPenalty() throws Exception {
        launch();
        int[] move = dealWithTableauMove();
        drag(top(game().getTableau(move[0])), activity.getCardView(top(game().getTableau(move[1]))));
        assertEquals(5, game().getScore());
        CardImageView stockPile = (CardImageView) get(activity, "stockPile");
        ArrayList<Card> stock = new ArrayList<>(game().getStock());
        // After the 28-card tableau deal the stock holds 24 cards. In draw-one, each tap takes the
        // next card, from index 0 upward, and turns it face up onto the waste.
        for (int i = 0; i < 24; i++) {
            tap(game().getStock().get(game().getStock().size() - 1));
            assertEquals(stock.get(i), top(game().getWaste()));
            assertTrue(stock.get(i).isFaceUp());
        }
        assertTrue(activity.getCardView(stock.get(23)).getLeft() < stockPile.getLeft());
        // Tapping the empty stock pile recycles the waste back in its original order and takes the
        // score from 5 to 0. Card 0 returns to the stock's left edge.
        tap(stockPile);
        assertEquals(stock, game().getStock());
        assertTrue(game().getWaste().isEmpty());
        assertEquals(0, game().getScore());
        assertEquals(stockPile.getLeft(), activity.getCardView(stock.get(0)).getLeft());

        // draw three, set in the settings, takes effect with the next deal
        click(R.id.btn_setting);
        clickInDialog(R.id.dialog_draw3_switch);
        latestDialog().dismiss();
        newGame(R.id.tvRandom);
        stock = new ArrayList<>(game().getStock());
        // In the new draw-three deal, one tap moves stock cards 0 to 2, in that order, onto the
        // waste.
        tap(stock.get(0));
        assertEquals(stock.subList(0, 3), game().getWaste());
    }

    @Test
    public void undoRevertsMoveAndFlip() throws Exception {
        launch();
        int[] move = dealWithTableauMove();
        assertFalse(activity.findViewById(R.id.btn_undo).isEnabled());
        Card card = top(game().getTableau(move[0]));
        Card below = game().getTableau(move[0]).get(move[0] - 1);
        int left = activity.getCardView(card).getLeft();
        drag(card, activity.getCardView(top(game().getTableau(move[1]))));
        assertTrue(below.isFaceUp());
        assertTrue(activity.findViewById(R.id.btn_undo).isEnabled());

        // Undo returns the card and turns the revealed card face down again. The score goes from 5
        // to 3, not back to 0, and the move counter reads 2, so an undo counts as a move. With the
        // one step undone, the button is disabled again.
        click(R.id.btn_undo);
        idle(1000);
        assertEquals(card, top(game().getTableau(move[0])));
        assertFalse(below.isFaceUp());
        assertEquals(left, activity.getCardView(card).getLeft());
        assertEquals(3, game().getScore());
        assertEquals("Moves:  2", text(R.id.move_label));
        assertFalse(activity.findViewById(R.id.btn_undo).isEnabled());
    }

    @Test
    public void autoCompletePlaysEveryCardHome() throws Exception {
        launch();
        nearlyWon(11);
        // With nearlyWon(11) the auto-complete button is hidden, and one tap that brings
        // foundation 2 to 12 cards makes it appear. After 5 s of play every foundation holds 13
        // cards and the button hides again.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_auto_complete).getVisibility());
        tap(top(game().getTableau(0)));
        assertEquals(12, game().getFoundation(2).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_auto_complete).getVisibility());
        click(R.id.btn_auto_complete);
        idle(5000);
        for (int suit = 0; suit < 4; suit++) {
            assertEquals(13, game().getFoundation(suit).size());
        }
        assertTrue(game().isGameWon());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_auto_complete).getVisibility());
    }

    @Test
    public void undoOfAShortDrawThreeDrawReturnsOnlyTheDrawnCards() throws Exception {
        launch();
        click(R.id.btn_setting);
        clickInDialog(R.id.dialog_draw3_switch);
        latestDialog().dismiss();
        newGame(R.id.tvRandom);
        ArrayList<Card> stock = game().getStock();
        // Moves 22 of the 24 stock cards face up onto the waste by hand, leaving 2. The next
        // draw-three tap can then take only those 2, which brings the waste to 24.
        for (Card card : stock.subList(0, 22)) {
            card.setFaceUp(true);
        }
        game().getWaste().addAll(stock.subList(0, 22));
        stock.subList(0, 22).clear();
        ArrayList<Card> waste = new ArrayList<>(game().getWaste());
        ArrayList<Card> lastTwo = new ArrayList<>(stock);

        tap(stock.get(0));
        assertEquals(24, game().getWaste().size());
        // Undo must give back just those 2 cards and leave the 22 hand-placed waste cards and the
        // stock exactly as they were.
        click(R.id.btn_undo);
        assertEquals(waste, game().getWaste());
        assertEquals(lastTwo, game().getStock());
    }

    @Test
    public void dropScoresTenOnAFoundationAndLosesFifteenBackOnTheTableau() throws Exception {
        launch();
        nearlyWon(0);
        // The position is built by editing the model directly. redrawBoard is then invoked by
        // reflection on the presenter so the views follow the model before any drag.
        for (int i = 0; i < 4; i++) {
            game().getTableau(i).clear();
        }
        game().getFoundation(0).add(faceUp(1, 2));
        game().getFoundation(0).add(faceUp(2, 2));
        game().getTableau(0).add(faceUp(3, 3));
        game().getTableau(1).add(faceUp(1, 0));
        game().setScore(20);
        get(activity, "gamePresenter").getClass().getMethod("redrawBoard").invoke(get(activity, "gamePresenter"));
        idle(1000);

        // Fresh faceUp(...) cards name cards already on the board, so cards and views are matched
        // by value. The drop onto an empty foundation adds 10 (20 to 30), and taking a card off a
        // foundation back onto the tableau costs 15 (30 to 15).
        drag(faceUp(1, 0), piles(activity, "foundationPiles")[1]);
        assertEquals(faceUp(1, 0), top(game().getFoundation(1)));
        assertEquals(30, game().getScore());
        drag(faceUp(2, 2), activity.getCardView(faceUp(3, 3)));
        assertEquals(faceUp(2, 2), top(game().getTableau(0)));
        assertEquals(15, game().getScore());
    }
}
