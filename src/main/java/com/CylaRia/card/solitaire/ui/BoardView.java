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

/**
 * Contract the game side drives on the board: dealing, moving and animating cards, counts, score,
 * dialogs, timer, sound and settings.
 */
public interface BoardView {

    void setInteractive(boolean enabled);

    void setAnimating(boolean b);

    void bindGame(Klondike game);

    void dealCards(Klondike game, int limit);

    void setTableau(ArrayList<ArrayList<Card>> tableau);

    void setStock(List<Card> stock);

    void updateStats(DrawStat stock, DrawStat waste);

    void showThemePicker(GameSettings settings);

    void setStockCount(int stockCount);

    void setWasteCount(int wasteCount);

    void animateMove(Klondike model, List<Card> card, int originX, MoveAction.Position pileIndex, int originY, int moveAction);

    void removeCards(List<Card> card);

    void setMoveCount(int moves);

    void setSoundEnabled(boolean soundEnabled);

    void showDialog(String title, String message);

    void showWinDialog();

    void dismissDialog();

    void addCards(List<Card> movingCards);

    void setAutoplay(boolean autoplay);

    void setUndoEnabled(boolean undoEnabled);

    void setHintEnabled(boolean hintEnabled);

    boolean canUndo();

    void highlightCard(Card card);

    boolean isOverPile(CardImageView cardView);

    void showMessage(String title, String message);

    void onNewGame(Klondike game);

    void setLevel(int level);

    void setTimerVisible(boolean visible);

    void setTime(int seconds);

    void restoreGame(Klondike game);

    void setScore(int score);

    void showSettingsDialog(GameSettings gameSettings);

    void animateCards(List<Card> cards, MoveAction.Position end, int position, int originX, int originY);

    void refresh();

    void onWin();

    void onResume2();

    void onPause2();

    CardImageView getPileView(int i);

    CardImageView getFoundationView(int i);

    Rect getCardBounds(CardImageView cardView);

    void resetView();

    void clearBoard();

    void startTimer();

    void stopTimer();

    /**
     * The listener receives board events; set it before the user can interact.
     */
    void showHelpDialog(BoardListener boardListener);

    void hideHints();

    Map<Card,CardImageView> getCardViews();

    Rect getStackBounds(CardImageView pileView, List<Card> cards);

}
