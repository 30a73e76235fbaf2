/*
 * Declares what the game side can ask of the solitaire board screen: binding, dealing, placing and
 * restoring a Klondike game; animating, shaking, glowing and highlighting cards; updating the
 * score, time and move counters; enabling buttons; opening dialogs; and answering geometry queries
 * about card views. It holds no state of its own, so every rule about order or threading belongs
 * to the class that implements it.
 */
package com.CylaRia.card.solitaire.ui;

import android.graphics.Rect;

import com.CylaRia.card.solitaire.game.GameSettings;
import com.CylaRia.card.solitaire.game.Klondike;
import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.model.MoveAction;
import com.CylaRia.card.solitaire.util.DrawStat;
import com.CylaRia.card.solitaire.view.CardImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface BoardView {

    void setAutoCompleteVisible(boolean visible);

    void setTimeVisible(boolean visible);

    void bindGame(Klondike game);

    void dealCards(Klondike game, int duration);

    /**
     * Takes the piles as nested ArrayLists, with one inner list of cards per pile.
     */
    void playVictoryAnimation(ArrayList<ArrayList<Card>> piles);

    void shakeCards(List<Card> cards);

    void showStatistics(DrawStat drawOne, DrawStat drawThree);

    void showThemePicker(GameSettings settings);

    void setScreenOrientation(int orientation);

    void setTime(int seconds);

    void animateMove(Klondike game, List<Card> cards, int duration, MoveAction.Position moveTo, int index, int receiver);

    void glowCards(List<Card> cards);

    void setCardStyle(int style);

    void setUndoEnabled(boolean enabled);

    void showBackground(String defaultName, String name);

    void showDrawThreeNotice();

    void removeCardViews();

    void showFlyingCards(List<Card> cards);

    void setHintEnabled(boolean enabled);

    void setLeftHand(boolean leftHand);

    void showRatingPrompt(boolean suggest);

    boolean tryShowInterstitial();

    void highlightCard(Card card);

    boolean isOverPile(CardImageView cardView);

    void showCardBack(String defaultName, String name);

    void placeCards(Klondike game);

    void playSound(int sound);

    void setMovesVisible(boolean visible);

    void setScore(int score);

    void restoreGame(Klondike game);

    void setMoveCount(int moves);

    void showSettingsDialog(GameSettings gameSettings);

    void showHintMove(List<Card> cards, MoveAction.Position to, int index, int moveNumber, int moveCount);

    void pulsePlayButton();

    void showNoMoreMoves();

    void refreshCardFaces();

    void cancelHintAnimation();

    /**
     * These queries return CardImageView and android Rect values, so callers can measure the board
     * and test hits without knowing how the view lays out its piles.
     */
    CardImageView getTableauView(int pile);

    CardImageView getFoundationView(int i);

    Rect getCardBounds(CardImageView cardView);

    void showRecycleHint();

    void clearBoard();

    void showNewGameDialog();

    void stopVictoryAnimation();

    /**
     * Shows the result of the finished game.
     */
    void showResultDialog(BoardListener result);

    void glowStock();

    /**
     * Returns the map that pairs each Card with the view that draws it.
     */
    Map<Card,CardImageView> getCardViews();

    Rect getStackBounds(CardImageView pileView, List<Card> cards);

}
