/*
 * Connects a Klondike model to a BoardView. Touches, menu actions and settings changes come in
 * through public methods, which change the model, push undo history and adjust the score before
 * asking the view to animate. animateMove is handed a receiver code that onCardMoved reads
 * afterwards to decide whether auto play goes on, the hint replay advances or busy is cleared. A
 * Handler on the main looper runs the clock, the idle hint, the play-button pulse and the hold
 * callback as messages 1000, 3000, 2000 and 3001. init must run before the game-facing methods,
 * because it creates the handler, replayer, settings, stats and game that they use.
 */
package com.CylaRia.card.solitaire.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.CylaRia.card.solitaire.App;
import com.CylaRia.card.solitaire.game.GameSettings;
import com.CylaRia.card.solitaire.game.Klondike;
import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.model.GameStat;
import com.CylaRia.card.solitaire.model.MoveAction;
import com.CylaRia.card.solitaire.state.GameState;
import com.CylaRia.card.solitaire.ui.BoardListener;
import com.CylaRia.card.solitaire.ui.BoardView;
import com.CylaRia.card.solitaire.util.Analytics;
import com.CylaRia.card.solitaire.util.DialogUtils;
import com.CylaRia.card.solitaire.util.DrawStat;
import com.CylaRia.card.solitaire.util.ScreenMetrics;
import com.CylaRia.card.solitaire.view.CardImageView;
import com.CylaRia.solitaire.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

/**
 * Drives one Klondike game for a BoardView. The busy flag blocks hints, undo, settings and the
 * New Game dialog while a move animates, and onCardMoved is where animations hand control back.
 */
public class GamePresenter {
	private BoardView view;
	private GameStat stats;
	private Klondike game;
	/**
	 * Holds launch, win and rating counters in the same preferences as the settings; its prompt
	 * type decides between a rating prompt and the result dialog after a win.
	 */
	private final org.lanlelin.rating.prompt.data.RatingStore recorder;
	/**
	 * Created in init on the main looper and null until then, so any method that posts or removes
	 * messages needs init first.
	 */
	private Handler handler;
	private GameSettings saveData;
	/**
	 * Counts random redeals so that dealRandomGame can pass false to setShuffle on every fourth
	 * one.
	 */
	private int redealCount;
	private boolean busy = false;
	/**
	 * True while MoveReplayer steps through hint moves; it is cleared when the list runs out or by
	 * cancelReplay.
	 */
	private boolean replaying;
	private MoveReplayer replayer;
	private Activity activity;
	private final CardMoveTracker moveTracker;
	/**
	 * Read by canRecycleStock together with hasPossibleMove. It starts true and startGame sets it
	 * true again, so a fresh deal can suggest the stock before any draw.
	 */
	private boolean stockChanged = true;
	/**
	 * Baseline that stockChanged is compared against. It is set in init and startGame and moved to
	 * the current remaining count whenever the waste is recycled.
	 */
	private int lastStockSize;
	/**
	 * Wins counted since this presenter was built, passed to moveTracker.setLimit after each win.
	 */
	private int winCount;
	private final IdleTimer idleTimer;
	/**
	 * One int array per line of the raw win resource, handed to the Klondike constructor and to
	 * deal.
	 */
	private int[][] winSequences;
	/**
	 * The "user_setting" preferences, shared by the settings, the rating store and the orientation
	 * default.
	 */
	private final SharedPreferences prefs;

	/**
	 * Shows a list of hint moves one at a time. Each replayStep asks the view to show the next
	 * move, and onCardMoved with receiver 2 calls replayStep again, so the sequence only advances
	 * as each step's animation reports back.
	 */
	private class MoveReplayer {
		private ArrayList<MoveAction> moves = null;
		private int index;

		/**
		 * Does nothing until setMoves has supplied a list; otherwise it restarts from the first
		 * move.
		 */
		void startReplay() {
			if (moves != null) {
				replaying = true;
				index = 0;
				replayStep();
			}
		}

		void setMoves(ArrayList<MoveAction> moves) {
			this.moves = moves;
			index = 0;
		}

		/**
		 * Shows the move at index as step index+1 of size, so the second of three moves is shown
		 * as 2 of 3, then advances. Once index reaches size it clears the replay flag instead.
		 */
		void replayStep() {
			if (!isReplaying()) {
				return;
			}
			if (index >= moves.size()) {
				replaying = false;
				return;
			}
			MoveAction move = moves.get(index);
			MoveAction.Position pos = move.getTo();
			int toIndex = move.getToIndex();
			List<Card> cards = getMoveCards(move);
			view.showHintMove(cards, pos, toIndex, index + 1, moves.size());
			index++;
		}
	}

	/**
	 * Only wires collaborators that need no game; the game, settings, stats and handler are
	 * created later by init.
	 */
	public GamePresenter(BoardView view, Activity activity) {
		this.view = view;
		this.activity = activity;
		prefs = activity.getSharedPreferences("user_setting", Context.MODE_PRIVATE);
		recorder = new org.lanlelin.rating.prompt.data.RatingStore(prefs);
		moveTracker = new CardMoveTracker(this, this.view);
		idleTimer = new IdleTimer(this);
	}

	/**
	 * Glows the cards of the first available move. With no move, and only when canRecycleStock
	 * allows, it glows the stock pile when the stock is empty, or the top stock card when it is
	 * not.
	 */
	private void showHint() {
		ArrayList<MoveAction> moves = game.findAvailableMoves();
		if (moves.isEmpty()) {
			if (canRecycleStock()) {
				if (!game.hasStockCards()) {
					view.glowStock();
				} else {
					view.glowCards(Collections.singletonList(game.getStock().get(game.getStock().size() - 1)));
				}
			}
		} else {
			MoveAction move = moves.get(0);
			List<Card> cards = getMoveCards(move);
			view.glowCards(cards);
		}
	}

	/**
	 * Applies stored settings to the view and the card art, then parses the raw winning-deal
	 * resource into winSequences.
	 */
	private void loadSettingsAndDeals() {
		saveData = GameSettings.getInstance(prefs, ScreenMetrics.isTabletLayout(activity));
		refreshCardBack();
		applyOrientation();
		refreshBackground();
		// The time and moves labels are only hidden here; when the option is on they keep whatever
		// visibility the view already has.
		if (!saveData.isTimeMoves()) {
			view.setTimeVisible(false);
			view.setMovesVisible(false);
		}
		view.setLeftHand(saveData.isLeftHand());
		Card.setUseAltArt(saveData.isClassicMode());
		Card.setArtStyle(saveData.getNewCardFile());
		String json = "";
		try {
			InputStream ip = activity.getResources().openRawResource(R.raw.win_klondike);
			int size = ip.available();
			byte[] bytes = new byte[size];
			ip.read(bytes);
			json = EncodingUtils.getString(bytes, "UTF-8");
			ip.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// one winnable deal per line, numbers separated by spaces
		String[] split = json.split("\n");
		winSequences = new int[split.length][];
		for (int i = 0; i < split.length; i++) {
			String str = split[i];
			String[] moves = str.split(" ");
			int[] ms = new int[moves.length];
			for (int j = 0; j < moves.length; j++) {
				// trim drops a trailing carriage return, so lines ending in CRLF still parse.
				ms[j] = Integer.parseInt(moves[j].trim());
			}
			winSequences[i] = ms;
		}
	}

	/**
	 * Looks up the card-back package by the publisher's ordinal, so cardBackNames needs an entry
	 * for every Publisher value.
	 */
	private void refreshCardBack() {
		String packageName = ScreenMetrics.cardBackNames[ScreenMetrics.publisher.ordinal()];
		String cardBack = saveData.getCardBack();
		view.showCardBack(packageName, cardBack);
	}

	/**
	 * The default for a missing orientation setting depends on the publisher. "0" is unspecified,
	 * "1" portrait and "2" landscape; any other stored value leaves the previous override in
	 * place, and that override is still pushed to the view.
	 */
	private void applyOrientation() {
		String orientation;
		if (ScreenMetrics.publisher == ScreenMetrics.Publisher.zbnetwork) {
			orientation = prefs.getString("orientation", "1");
		} else if (ScreenMetrics.publisher == ScreenMetrics.Publisher.amber_moore) {
			orientation = prefs.getString("orientation", "2");
		} else {
			orientation = prefs.getString("orientation", "0");
		}
		switch (orientation) {
		case "0":
			ScreenMetrics.setOrientationOverride(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;

		case "1":
			ScreenMetrics.setOrientationOverride(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;

		case "2":
			ScreenMetrics.setOrientationOverride(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
		view.setScreenOrientation(ScreenMetrics.getOrientationOverride());
	}

	/**
	 * Counts an abandoned game toward the draw-one or draw-three total before a new deal. A won
	 * game is skipped because onWin already counted it through record.
	 */
	private void recordAttempt() {
		if (game.isGameWon()) {
			return;
		}
		if (game.isDrawThree()) {
			stats.getDraw3Stat().setCount(stats.getDraw3Stat().getCount() + 1);
		} else {
			stats.getDraw1Stat().setCount(stats.getDraw1Stat().getCount() + 1);
		}
	}

	/**
	 * Drops pending 5000 and 3001 messages and the hint timer, so nothing queued for the previous
	 * game fires in the new one, then hands the game to the view.
	 */
	private void startGame() {
		handler.removeMessages(5000);
		handler.removeMessages(3001);
		cancelHint();

		lastStockSize = game.getRemainingCount();
		stockChanged = true;
		// busy stays true and GameState stays locked until onDealFinished() runs after the deal.
		busy = true;
		view.cancelHintAnimation();
		view.bindGame(game);
		view.setUndoEnabled(game.canUndo());

		moveTracker.onStep();
		idleTimer.pauseTicking();
		GameState.lock();
	}

	/**
	 * Can run on several animation callbacks while the board is solved. The isGameWon guard makes
	 * stats, analytics and the win counters update only on the first call, while the button
	 * updates below repeat.
	 */
	private void onWin() {
		view.setAutoCompleteVisible(false);
		if (!game.isGameWon()) {
			if (game.isDrawThree()) {
				stats.getDraw3Stat().record(game.getSeconds(), game.getScore(), game.getMoveCount(), game.getUndoCount());
			} else {
				stats.getDraw1Stat().record(game.getSeconds(), game.getScore(), game.getMoveCount(), game.getUndoCount());
			}
			Analytics.logEvent("Win");
			winCount++;
			recorder.incrementWinCount();
			moveTracker.setLimit(winCount);

			stats.save(activity);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (saveData.isShowVictoryAnimation()) {
						view.playVictoryAnimation(game.getFoundations());
					} else {
						promptNextAction();
					}
				}
			}, 100L);
		}
		// Set after the guarded block so the guard sees the old value. From here on,
		// recordAttempt, idle hints and clock ticks skip this game.
		game.setGameWon(true);
		view.setUndoEnabled(false);
		view.setHintEnabled(false);
		view.setMoveCount(game.getMoveCount());
	}

	/**
	 * Types 1 and 2 show the rating prompt with true and false; any other value falls back to the
	 * result dialog.
	 */
	private void promptNextAction() {
		int type = recorder.getPromptType();
		switch (type) {
		case 1:
			view.showRatingPrompt(true);
			break;

		case 2:
			view.showRatingPrompt(false);
			break;

		default:
			showResult();
			break;
		}
	}

	/**
	 * Indexed by publisher ordinal like the card back, so bgNames needs an entry for every
	 * Publisher value.
	 */
	private void refreshBackground() {
		String packageName = ScreenMetrics.bgNames[ScreenMetrics.publisher.ordinal()];
		String bgName = saveData.getBackground();
		view.showBackground(packageName, bgName);
	}

	/**
	 * Clears the model's selected card before highlighting it, so each selection is highlighted
	 * once.
	 */
	private void highlightFoundationCard() {
		Card selected = game.getSelectedCard();
		if (selected != null) {
			game.clearSelectedCard();
			view.highlightCard(selected);
		}
	}

	/**
	 * Performs one auto-complete step per call: a foundation move, else the best move of the top
	 * waste card, else a draw or recycle recorded in history. applyMove with receiver 1 makes
	 * onCardMoved call autoPlay again after the animation, so the loop ends only when isSolved
	 * clears busy.
	 */
	private void autoPlay() {
		if (game.isSolved()) {
			busy = false;
		} else {
			List<Card> movedCards = game.autoMoveToFoundation();
			if (movedCards.isEmpty() && !game.getWaste().isEmpty()) {
				movedCards = game.autoMove(game.getWaste().get(game.getWaste().size() - 1));
			}
			if (movedCards.isEmpty()) {
				if (!game.getStock().isEmpty()) {
					MoveAction move = drawFromStock(view.getCardViews());
					game.pushHistory(Collections.singletonList(move));
				} else {
					MoveAction move = recycleWaste(view.getCardViews());
					game.pushHistory(Collections.singletonList(move));
				}
			}
			playSound(3);
			game.incrementMoveCount();
			applyMove(movedCards, 100, MoveAction.Position.POS_NONE, -1, 1);
		}
	}

	/**
	 * Shows the auto-complete button 500 ms after the model reports that the game can finish
	 * itself, and turns undo off at once.
	 */
	private void checkAutoComplete() {
		if (game.isAutoFinishable() && !game.isGameWon()) {
			// isAutoCompletePending is cleared at once, so the delayed setAutoCompleteVisible(true) is
			// posted only once per game.
			if (game.isAutoCompletePending()) {
				game.setAutoCompletePending(false);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						view.setAutoCompleteVisible(true);
					}
				}, 500L);
				view.setUndoEnabled(false);
			}
		}
	}

	/**
	 * True when cards remain and either a move exists or the remaining count fell below the
	 * baseline; with 12 remaining, a baseline of 12 and no move, it is false.
	 */
	private boolean canRecycleStock() {
		return (game.hasPossibleMove() || stockChanged) && game.getRemainingCount() > 0;
	}

	/**
	 * Goes through drawOrRecycle, redraws the waste tail and the new stock top, then counts the
	 * recycle and applies its penalty. The returned action runs from waste to stock, and its count
	 * is the stock size after recycling.
	 */
	private MoveAction recycleWaste(Map<Card, CardImageView> cardMappings) {
		drawOrRecycle();
		ArrayList<Card> waste = game.getWaste();
		for (int i = 0; i < waste.size(); i++) {
			// Only the last three waste cards are redrawn; with 10 cards that is indexes 7, 8 and
			// 9.
			if (i + 3 >= game.getWaste().size()) {
				cardMappings.get(waste.get(i)).postInvalidate();
			}
		}
		ArrayList<Card> stock = game.getStock();
		if (stock.size() > 0) {
			cardMappings.get(stock.get(stock.size() - 1)).postInvalidate();
		}
		game.setRecycleCount(game.getRecycleCount() + 1);
		game.applyRecyclePenalty();
		return new MoveAction(MoveAction.ActionType.ACTION_MOVE, MoveAction.Position.POS_WASTE, MoveAction.Position.POS_STOCK, stock.size(), 0, 0);
	}

	/**
	 * Returns the cards a move would lift: the top card of the stock, a foundation or the waste,
	 * or the top getCount() cards of a tableau. Any other source gives an empty list.
	 */
	private List<Card> getMoveCards(MoveAction move) {
		List<Card> cards = new ArrayList<Card>();
		switch (move.getFrom()) {
		case POS_STOCK:
			cards.add(game.getStock().get(game.getStock().size() - 1));
			break;

		case POS_FOUNDATION:
			ArrayList<Card> foundation = game.getFoundation(move.getFromIndex());
			cards.add(foundation.get(foundation.size() - 1));
			break;

		case POS_WASTE:
			cards.add(game.getWaste().get(game.getWaste().size() - 1));
			break;

		case POS_TABLEAU:
			// Takes the top getCount() cards of the tableau given by getFromIndex(). With 6
			// cards and 2, that is positions 4 and 5.
			int size = game.getTableau(move.getFromIndex()).size();
			for (int i = size - move.getCount(); i < size; i++) {
				cards.add(game.getTableau(move.getFromIndex()).get(i));
			}
			break;
		}
		return cards;
	}

	// receiver 1 continues auto play and 2 continues the hint replay once the animation ends
	private void applyMove(List<Card> movedCards, int duration, MoveAction.Position moveTo, int index, int receiver) {
		// Sets busy before animating. A receiver-2 step that arrives after the replay was
		// cancelled only stops the hint animation and clears busy, with no animation.
		busy = true;
		if (receiver == 2 && !isReplaying()) {
			view.cancelHintAnimation();
			busy = false;
		} else {
			// A null list, as onCardTouched passes after a stock touch where sources stays null,
			// becomes empty before it reaches the view.
			if (movedCards == null) {
				movedCards = Collections.emptyList();
			}
			view.animateMove(game, movedCards, duration, moveTo, index, receiver);
			view.setMoveCount(game.getMoveCount());
			view.setScore(game.getScore());
		}
	}

	private void resetPending() {
		cancelHint();
		view.cancelHintAnimation();
	}

	/**
	 * Restarts the 15-second idle hint countdown. Each call replaces the pending message, so a
	 * hint appears only after 15 s without a touch, and nothing is scheduled when hints are off.
	 */
	private void scheduleHint() {
		if (saveData.isHints()) {
			handler.removeMessages(3000);
			handler.sendEmptyMessageDelayed(3000, 15000L);
		}
	}

	private void cancelHint() {
		handler.removeMessages(3000);
	}

	/**
	 * Bookkeeping shared by successful player moves: sound 2, one more move, the stock flag and
	 * the undo button.
	 */
	private void commitMove() {
		playSound(2);
		game.incrementMoveCount();
		updateStockFlag();
		refreshButtons();
	}

	private void refreshButtons() {
		// While the game can finish itself, checkAutoComplete has turned undo off, and it must not
		// be turned back on here.
		if (game.isAutoFinishable()) {
			return;
		}
		view.setUndoEnabled(game.canUndo());
	}

	private void cancelReplay() {
		view.cancelHintAnimation();
		replaying = false;
	}

	/**
	 * Uses the high score of the draw mode of the current game.
	 */
	private void showResult() {
		DrawStat stat = game.isDrawThree() ? stats.getDraw3Stat() : stats.getDraw1Stat();
		BoardListener listener = new BoardListener(game.getMoveCount(), game.getScore(), game.getSeconds(), stat.getHighScore());
		view.showResultDialog(listener);
	}

	/**
	 * Message 2000 pulses the play button after 5 s unless setIdle(true) removes it first.
	 */
	private void schedulePlayButtonPulse() {
		handler.sendEmptyMessageDelayed(2000, 5000L);
	}

	private boolean isReplaying() {
		return replaying;
	}

	private void updateStockFlag() {
		// With a baseline of 24 and 21 remaining, this becomes true; with 24 remaining it becomes
		// false.
		stockChanged = game.getRemainingCount() < lastStockSize;
	}

	/**
	 * Draws when the stock has cards. Otherwise it first moves the baseline to the current
	 * remaining count, so stockChanged tells whether that count fell since the previous recycle,
	 * then recycles the waste. An exception from recycleWaste is logged and not rethrown, so
	 * callers still return their move action.
	 */
	private void drawOrRecycle() {
		if (game.hasStockCards()) {
			game.drawCards();
		} else {
			int waste = game.getRemainingCount();
			stockChanged = waste < lastStockSize;
			lastStockSize = waste;
			try {
				game.recycleWaste();
			} catch (Exception e) {
				Log.d("warnning", "waste empty, can't move into stock");
				e.printStackTrace();
			}
		}
	}

	private MoveAction drawFromStock(Map<Card, CardImageView> visualMap) {
		// The size is read before drawing, so with draw three and 2 cards left, the action below
		// records min(3, 2) = 2.
		int stockSize = game.getStock().size();
		drawOrRecycle();
		ArrayList<Card> waste = game.getWaste();
		int count = waste.size();
		for (int i = 0; i < count; i++) {
			if (i + 3 >= game.getWaste().size()) {
				visualMap.get(waste.get(i)).postInvalidate();
			}
		}
		ArrayList<Card> stock = game.getStock();
		if (stock.size() > 0) {
			visualMap.get(stock.get(stock.size() - 1)).postInvalidate();
		}
		// The recorded count is the number of cards actually drawn, which undo takes back.
		return new MoveAction(MoveAction.ActionType.ACTION_MOVE, MoveAction.Position.POS_STOCK, MoveAction.Position.POS_WASTE, Math.min(game.getDrawCount(), stockSize), 0, 0);
	}

	/**
	 * Sound ids used here are 1 for the deal, 2 for a player move and 3 for an auto-play step.
	 */
	private void playSound(int sound) {
		if (saveData.isSoundOn()) {
			view.playSound(sound);
		}
	}

	/**
	 * The stored draw mode is applied before deal, so a changed setting takes effect here.
	 * dealWinningGame and every fourth dealRandomGame pass false for shuffle.
	 */
	private void restartGame(boolean shuffle) {
		game.setShuffle(shuffle);
		game.setDrawThree(saveData.isDraw3());
		game.deal(winSequences);
		startGame();
	}

	/**
	 * Ends the lock that startGame set by clearing busy, unlocking GameState and starting the hint
	 * countdown. idleTimer.reset disables the clock until the first touch resumes it.
	 */
	public void onDealFinished() {
		busy = false;
		idleTimer.reset();
		GameState.unlock();
		scheduleHint();
	}

	public void onVictoryAnimationEnd() {
		promptNextAction();
	}

	/**
	 * Reapplies the alternate-art setting before the view redraws the faces in the given style.
	 */
	public void refreshCards(final int style) {
		Card.setUseAltArt(saveData.isClassicMode());
		view.setCardStyle(style);
		view.refreshCardFaces();
	}

	public void onResultClosed() {
		moveTracker.start();
		schedulePlayButtonPulse();
	}

	/**
	 * The next scheduleNextTick after an ad skips its immediate tick once.
	 */
	public void onAdClosed() {
		idleTimer.markSkipNext();
		moveTracker.onStepFinished();
	}

	public void stopVictoryAnimationAndReplay() {
		view.stopVictoryAnimation();
		cancelReplay();
	}

	public void clearBusy() {
		busy = false;
	}

	public void onDealStarted() {
		GameState.setPaused();
	}

	public void markBusy() {
		busy = true;
	}

	public void stopHint() {
		cancelHint();
	}

	/**
	 * Starts the clock with message 1000; each tick reposts itself, so one start keeps it running.
	 */
	void scheduleTick(long delay) {
		handler.sendEmptyMessageDelayed(1000, delay);
	}

	/**
	 * A move that is not part of a hint replay, or a replay step with no target, checks
	 * auto-complete and the win; a replay step with a target only stops the hint glow. Then
	 * receiver 1 continues auto play with busy still set, 2 shows the next hint step, and any
	 * other value highlights the selected card and clears busy.
	 */
	public void onCardMoved(MoveAction.Position moveTo, int receiver) {
		if (moveTo == MoveAction.Position.POS_NONE || !isReplaying()) {
			checkAutoComplete();
			if (game.isSolved()) {
				onWin();
			}
		} else {
			view.cancelHintAnimation();
		}
		if (receiver == 1) {
			highlightFoundationCard();
			autoPlay();
		} else if (receiver == 2) {
			replayer.replayStep();
			busy = false;
		} else {
			highlightFoundationCard();
			busy = false;
		}
	}

	/**
	 * Animates a hint step for 700 ms with receiver 2, which loops back into replayStep through
	 * onCardMoved. No model cards are passed; the shown cards travel through showFlyingCards.
	 */
	public void onHintShown(List<Card> cards, MoveAction.Position to, int index) {
		view.showFlyingCards(cards);
		applyMove(Collections.<Card> emptyList(), 700, to, index, 2);
	}

	/**
	 * Going idle stops the clock and the pending play-button pulse; coming back restarts the pulse
	 * only on a won board.
	 */
	public void setIdle(boolean idle) {
		idleTimer.onStateChanged(idle);
		if (idle) {
			handler.removeMessages(2000);
		} else if (game.isGameWon()) {
			schedulePlayButtonPulse();
		}
	}

	/**
	 * Handles a tap or a drop of the card view cv and returns false only when a tap cancelled a
	 * running hint replay. Stock cards draw, a touch on the stock pile recycles a non-empty waste,
	 * and other cards try the foundations or the tableaus. Each successful change goes to history
	 * as one undo step, and the drop path ends in applyMove with receiver 0.
	 */
	public boolean onCardTouched(CardImageView cv, boolean dragged) {
		// Any touch restarts the hint countdown and, after a deal, starts the clock through
		// resumeTicking.
		scheduleHint();
		Map<Card, CardImageView> visualMap = view.getCardViews();
		idleTimer.resumeTicking();

		Card card = cv.getCard();
		// A short tap never drags a card. It either tap-moves the card or shakes the sequence
		// from that card, then returns before the drop logic below.
		if (!dragged) {
			boolean tapMoved = false;
			if (isReplaying()) {
				cancelReplay();
				return false;
			}
			if (saveData.isTapMove()) {
				List<Card> movedCards = game.autoMove(card);
				if (!movedCards.isEmpty()) {
					commitMove();
					// Receiver 3 reaches the last branch of onCardMoved, which highlights the
					// selected card and clears busy.
					applyMove(movedCards, 180, MoveAction.Position.POS_NONE, -1, 3);
					tapMoved = true;
				} else if (card != null) {
					ArrayList<Card> sequence = game.getSequenceFrom(card);
					ArrayList<Card> temp = new ArrayList<Card>();
					temp.add(card);
					if (sequence != null) {
						temp.addAll(sequence);
					}
					view.shakeCards(temp);
				}
			}
			// Taps on stock cards or on the stock pile fall through to the draw and recycle code
			// below. Any other tap ends here and sends an empty animation when nothing was
			// tap-moved.
			if (!game.getStock().contains(card) && cv.getCardType() != Card.PileType.TYPE_STOCK) {
				if (!tapMoved) {
					applyMove(Collections.<Card> emptyList(), 180, MoveAction.Position.POS_NONE, -1, 0);
				}
				return true;
			}
		}
		ArrayList<Card> sources = null;
		ArrayList<MoveAction> changes = new ArrayList<MoveAction>();
		boolean moved = false;
		if (game.getStock().contains(card)) {
			changes.add(drawFromStock(visualMap));
		} else if (cv.getCardType() == Card.PileType.TYPE_STOCK) {
			if (game.getWaste().size() > 0) {
				changes.add(recycleWaste(visualMap));
			}
		} else {
			if (card != null) {
				sources = game.getSequenceFrom(card);
				Rect cardBounds = view.getStackBounds(cv, sources);
				moved = false;
				Klondike.Location locInfo = game.locate(cv.getCard());
				MoveAction.Position sourceType = locInfo.position;
				int sourceIndex = locInfo.index;
				if (sources != null) {
					// A lone card over a pile is tried only on foundations whose views its bounds
					// intersect, and the first accepted one wins. Moving onto a foundation from
					// elsewhere scores 10.
					if (sources.size() == 1 && view.isOverPile(cv)) {
						moved = false;
						for (int i = 0; i < 4; i++) {
							CardImageView dest = view.getFoundationView(i);
							if (!cardBounds.intersects(dest.getLeft(), dest.getTop(), dest.getRight(), dest.getBottom())) {
								continue;
							}
							moved = game.tryMoveToFoundation(cv.getCard(), i);
							if (moved) {
								changes.add(new MoveAction(MoveAction.ActionType.ACTION_MOVE, sourceType, MoveAction.Position.POS_FOUNDATION, sources.size(),
										sourceIndex, i));
								if (sourceType != MoveAction.Position.POS_FOUNDATION) {
									game.setScore(game.getScore() + 10);
								}
								break;
							}
						}

					} else {
						moved = false;
						// Tableaus are tried in order 0 to 6, skipping the column whose top card
						// view is the dragged stack's last card view. An empty column is tested
						// against its placeholder view. A tableau move scores -15 from a
						// foundation and +5 otherwise.
						for (int i = 0; i < 7; i++) {
							ArrayList<Card> dest = game.getTableau(i);
							CardImageView dv = null;
							if (dest.size() > 0) {
								dv = visualMap.get(dest.get(dest.size() - 1));
							}
							if (dv != visualMap.get(sources.get(sources.size() - 1))) {
								if (dest.size() == 0) {
									dv = view.getTableauView(i);
								}
								if (Rect.intersects(view.getCardBounds(dv), cardBounds)) {
									moved = game.tryMoveToTableau(sources, i);
									if (moved) {
										changes.add(new MoveAction(MoveAction.ActionType.ACTION_MOVE, sourceType, MoveAction.Position.POS_TABLEAU, sources.size(),
												sourceIndex, i));
										if (sourceType == MoveAction.Position.POS_FOUNDATION) {
											game.setScore(game.getScore() - 15);
										} else {
											game.setScore(game.getScore() + 5);
										}
										break;
									}
								}
							}
						}
					}
				}
				if (moved) {
					// turn up the first face-down top card of the tableau
					for (int i = 0; i < 7; i++) {
						ArrayList<Card> dest = game.getTableau(i);
						Card nextCard = null;
						if (dest.size() > 0) {
							nextCard = dest.get(dest.size() - 1);
						}
						if (nextCard != null) {
							if (!nextCard.isFaceUp()) {
								nextCard.setFaceUp(true);
								CardImageView dv = visualMap.get(nextCard);
								dv.postInvalidate();
								// Added to the same changes list as the move, so both reach
								// pushHistory together below; only the first face-down top found
								// is turned.
								changes.add(new MoveAction(MoveAction.ActionType.ACTION_FACE_UP, sourceType, sourceType, 1, sourceIndex, sourceIndex));
								break;
							}
						}
					}
				}
			}
		}
		// When the drop matched no pile nothing is pushed or counted, but applyMove still runs
		// with the dragged sources or null.
		if (!changes.isEmpty()) {
			game.pushHistory(changes);
			commitMove();
		}
		applyMove(sources, 180, MoveAction.Position.POS_NONE, -1, 0);
		return true;
	}

	/**
	 * Cancels the pending tick without changing IdleTimer's counters.
	 */
	public void pauseTimer() {
		idleTimer.cancelTick();
	}

	public void setLeftHand(boolean leftHand) {
		saveData.setLeftHand(leftHand);
		view.setLeftHand(leftHand);
		// Re-lays the cards so piles move to the new side.
		view.placeCards(game);
	}

	/**
	 * Restarts the clock through IdleTimer's gate and restarts the hint countdown.
	 */
	public void resumeTimer() {
		idleTimer.scheduleNextTick();
		scheduleHint();
	}

	public void setVictoryAnimation(boolean enabled) {
		saveData.setShowVictoryAnimation(enabled);
	}

	public void saveGame() {
		// Stops a running hint replay before the game, stats and settings are saved.
		if (isReplaying()) {
			cancelReplay();
		}
		game.save(activity);
		stats.save(activity);
		saveData.saveSettings();
	}

	public void rateApp(boolean blockAds) {
		// Opening the store page marks the app as rated, and, when blockAds is true, also records
		// the ad block.
		DialogUtils.openStorePage(App.getAppContext().getPackageName());
		if (blockAds) {
			recorder.markAdBlocked();
		}
		recorder.markRated();
	}

	/**
	 * Only stores the flag; the game picks up the draw mode at the next restartGame.
	 */
	public void setDrawThree(boolean drawThree) {
		saveData.setDraw3(drawThree);
		view.showDrawThreeNotice();
	}

	/**
	 * Counts the abandoned attempt, resets the same deal and then locks the board for the deal
	 * animation.
	 */
	public void replayDeal() {
		recordAttempt();
		game.reset();
		startGame();
	}

	/**
	 * Starts the deal 300 ms later with sound 1, passing 150 to the view for left-hand layout and
	 * 100 otherwise.
	 */
	void animateDeal() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				playSound(1);
				view.dealCards(game, saveData.isLeftHand() ? 150 : 100);
			}
		}, 300L);
	}

	public void setSoundOn(boolean on) {
		saveData.setSoundOn(on);
	}

	public void dealWinningGame() {
		recordAttempt();
		restartGame(false);
	}

	public void setTimeMoves(boolean enabled) {
		saveData.setTimeMoves(enabled);
		view.setTimeVisible(enabled);
		view.setMovesVisible(enabled);
	}

	/**
	 * Calls 1 to 3 shuffle; call 4 resets the counter to 0 and passes false to setShuffle, and the
	 * cycle repeats.
	 */
	public void dealRandomGame() {
		recordAttempt();
		boolean keepShuffled = true;
		redealCount++;
		if (redealCount == 4) {
			redealCount = 0;
			keepShuffled = false;
		}

		restartGame(keepShuffled);
	}

	void cancelTick() {
		handler.removeMessages(1000);
	}

	/**
	 * Locking keeps the current orientation, storing "2" for landscape and "1" for anything else;
	 * unlocking stores "0" and frees the orientation.
	 */
	public void setOrientationLock(boolean locked) {
		if (locked) {
			int orient = activity.getResources().getConfiguration().orientation;
			if (orient == Configuration.ORIENTATION_LANDSCAPE) {
				saveData.setOrientation("2");
				ScreenMetrics.setOrientationOverride(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				saveData.setOrientation("1");
				ScreenMetrics.setOrientationOverride(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			saveData.setOrientation("0");
			ScreenMetrics.setOrientationOverride(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		view.setScreenOrientation(ScreenMetrics.getOrientationOverride());
	}

	public void resetStats() {
		stats.reset();
	}

	public void setTapMove(boolean enabled) {
		saveData.setTapMove(enabled);
	}

	public void onShowResult() {
		showResult();
	}

	public void showStatistics() {
		view.showStatistics(stats.getDraw1Stat(), stats.getDraw3Stat());
	}

	/**
	 * Stores the flag and drops any pending hint; the next touch restarts the countdown only when
	 * hints are on.
	 */
	public void setHints(boolean enabled) {
		saveData.setHints(enabled);
		resetPending();
	}

	/**
	 * Opening the support email draft also marks the app as rated.
	 */
	public void sendSupportEmail() {
		DialogUtils.composeEmail(App.getAppContext(), Uri.parse("mailto:support@solitaire.example"), "Klondike Solitaire Support", "Edit My suggestion");
		recorder.markRated();
	}

	/**
	 * Message 3001 reaches moveTracker.onInterrupted after 800 ms unless startGame removes it
	 * first.
	 */
	void scheduleHold() {
		handler.sendEmptyMessageDelayed(3001, 800L);
	}

	public void showThemes() {
		view.showThemePicker(saveData);
	}

	/**
	 * Stores the publisher's default card-back package name as the card back; the view is updated
	 * later by onCardBackChanged.
	 */
	public void resetCardBack() {
		String packageName = ScreenMetrics.cardBackNames[ScreenMetrics.publisher.ordinal()];
		saveData.setCardBack(packageName);
	}

	public void resetBackground() {
		String packageName = ScreenMetrics.bgNames[ScreenMetrics.publisher.ordinal()];
		saveData.setBackground(packageName);
	}

	public void onBackgroundChanged() {
		refreshBackground();
	}

	/**
	 * Rebuilds card views from the game. While GameState is locked, between startGame and
	 * onDealFinished, the board is cleared instead of laid out.
	 */
	public void restoreBoard() {
		if (isReplaying()) {
			cancelReplay();
		}
		view.stopVictoryAnimation();
		view.removeCardViews();
		view.restoreGame(game);
		refreshBackground();
		if (GameState.isLocked()) {
			view.clearBoard();
		} else {
			applyMove(Collections.<Card> emptyList(), 100, MoveAction.Position.POS_NONE, -1, 0);
		}
	}

	/**
	 * With no available move it reports that no moves remain, or suggests a recycle when the stock
	 * is empty, or builds a one-card stock-to-waste move between the two top indexes. The
	 * resulting list is then replayed step by step.
	 */
	public void requestHint() {
		if (game.isGameWon() || isReplaying() || busy) {
			return;
		}
		resetPending();
		ArrayList<MoveAction> moves = game.findAvailableMoves();
		if (moves.isEmpty()) {
			if (!canRecycleStock()) {
				view.showNoMoreMoves();
				return;
			} else if (!game.hasStockCards()) {
				view.showRecycleHint();
				return;
			} else {
				moves.add(new MoveAction(MoveAction.ActionType.ACTION_MOVE, MoveAction.Position.POS_STOCK, MoveAction.Position.POS_WASTE, 1,
						game.getStock().size() - 1, game.getWaste().size() - 1));
			}
		}
		replayer.setMoves(moves);
		replayer.startReplay();
	}

	public void undo() {
		if (isReplaying() || busy) {
			return;
		}
		resetPending();
		List<Card> movedCards = game.undo();
		if (movedCards != null && movedCards.size() > 0) {
			game.incrementMoveCount();
			// A non-empty undo counts as a move and costs 2 points, so a score of 50 becomes 48.
			game.setScore(game.getScore() - 2);
			applyMove(movedCards, 200, MoveAction.Position.POS_NONE, -1, 0);
		}
		view.setUndoEnabled(game.canUndo());
	}

	public void openSettingsDialog() {
		if (isReplaying() || busy) {
			return;
		}
		view.showSettingsDialog(saveData);
	}

	public void onCardBackChanged() {
		refreshCardBack();
	}

	/**
	 * busy stays set for the whole auto-play loop until autoPlay sees the game solved.
	 */
	public void startAutoPlay() {
		if (isReplaying()) {
			return;
		}
		view.setAutoCompleteVisible(false);
		busy = true;
		resetPending();
		autoPlay();
	}

	/**
	 * Like restoreBoard, but it stops neither the victory animation nor the replay; the 10 ms
	 * animation only places the cards.
	 */
	public void redrawBoard() {
		view.removeCardViews();
		view.restoreGame(game);
		applyMove(Collections.<Card> emptyList(), 10, MoveAction.Position.POS_NONE, -1, 0);
		view.setTime(game.getSeconds());
		view.setUndoEnabled(game.canUndo());
	}

	public void showNewGameDialog() {
		if (isReplaying() || busy) {
			return;
		}
		view.showNewGameDialog();
	}

	public boolean isGameWon() {
		return game.isGameWon();
	}

	public boolean isBusy() {
		return busy;
	}

	public Klondike getGame() {
		return game;
	}

	// stops a running hint replay; true when the game is still running and nothing was replaying
	public boolean canInteract() {
		boolean result = false;
		if (!game.isGameWon()) {
			if (isReplaying()) {
				cancelReplay();
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Order matters here. loadSettingsAndDeals() fills winSequences before a new Klondike is built
	 * from them, and lastStockSize takes its baseline from the loaded or new game.
	 */
	public void init() {
		replayer = new MoveReplayer();
		recorder.recordLaunch();
		loadSettingsAndDeals();
		stats = GameStat.load(activity);
		// Missing saved stats or a missing saved game fall back to fresh ones.
		if (stats == null) {
			stats = new GameStat();
		}
		game = Klondike.load(activity);
		if (game == null) {
			game = new Klondike(winSequences);
		}
		// The stored draw mode overrides the one inside a loaded game.
		game.setDrawThree(saveData.isDraw3());
		lastStockSize = game.getRemainingCount();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// clock tick once a second; every tenth second costs two points
				case 1000:
					if (!game.isGameWon()) {
						// Removing pending 1000 messages first keeps a single clock running even
						// if scheduleTick was called several times.
						handler.removeMessages(1000);
						game.setSeconds(game.getSeconds() + 1);
						view.setTime(game.getSeconds());
						// 10, 20 and 30 seconds each take 2 points.
						if (game.getSeconds() % 10 == 0) {
							game.setScore(game.getScore() - 2);
							view.setScore(game.getScore());
						}
						handler.sendEmptyMessageDelayed(1000, 1000L);
					}
					break;

				case 2000:
					view.pulsePlayButton();
					break;

				case 3000:
					// An idle hint that comes due after the win is dropped.
					if (!game.isGameWon()) {
						showHint();
					}
					break;

				case 3001:
					moveTracker.onInterrupted();
					break;
				}
			}
		};
	}

}
