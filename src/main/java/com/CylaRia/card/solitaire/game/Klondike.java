/*
 * Holds the whole state of one Klondike solitaire game (stock, waste, four foundations, seven
 * tableau piles) and the rules for moving cards between them. A game starts with deal, which lays
 * out the tableau, keeps a copy of the layout for reset, and clears the score and counters. Moves
 * that go through autoMove or autoMoveToFoundation are stored as grouped MoveAction lists in
 * moveHistory, which undo pops and reverses. Hint logic (findAvailableMoves, hasPossibleMove) only
 * reads the piles. The state round-trips through a Parcel, which save and load write to and read
 * from a private file.
 */
package com.CylaRia.card.solitaire.game;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.model.MoveAction;
import com.CylaRia.card.solitaire.model.MoveAction.ActionType;
import com.CylaRia.card.solitaire.model.MoveAction.Position;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Klondike implements Parcelable {

	/**
	 * Rebuilds a game through the Parcel constructor; load reaches it through readValue.
	 */
	public static final Parcelable.Creator<Klondike> CREATOR = new Parcelable.Creator<Klondike>() {

		@Override
		public Klondike createFromParcel(Parcel source) {
			return new Klondike(source);
		}

		@Override
		public Klondike[] newArray(int size) {
			return new Klondike[size];
		}

	};

	/**
	 * Static, so it is shared by every Klondike instance: maps the key suit * 13 + rank - 1 to one
	 * Card object for that rank and suit, which cardAt and reset reuse.
	 */
	private static SparseArray<Card> cardIndex;

	/**
	 * A pile kind plus an index: the foundation or tableau number, or 0 for waste and stock.
	 */
	public static class Location {

		public Position position;
		public int index;

		public Location(Position position, int index) {
			this.position = position;
			this.index = index;
		}
	}

	private ArrayList<Card> stock;
	private ArrayList<Card> waste;
	private ArrayList<ArrayList<Card>> foundations;
	private ArrayList<ArrayList<Card>> tableau;
	/**
	 * Layout captured at deal time, restored by reset; not changed by play.
	 */
	private ArrayList<Card> initialStock;
	private ArrayList<ArrayList<Card>> initialTableau;
	/**
	 * Each entry is one user-level move, made of one or more MoveActions that undo reverses
	 * together.
	 */
	private List<List<MoveAction>> moveHistory;
	private int seconds;
	private int score;
	private int moveCount;
	private int recycleCount;
	private int undoCount;
	private boolean gameWon;
	private boolean autoCompletePending;
	private Card selectedCard;
	/**
	 * Filled by recordCardIndices after a shuffle with suit * 13 + rank for each deck position.
	 */
	private int[] cardIndices = new int[52];
	/**
	 * randomIndex and seededIndex are cursors into the seeds table: deal uses seededIndex in
	 * draw-three mode and randomIndex in draw-one mode.
	 */
	private int randomIndex;
	private int seededIndex;
	private boolean drawThree, shuffle;

	public int getUndoCount() {
		return undoCount;
	}

	public int getRecycleCount() {
		return recycleCount;
	}

	public ArrayList<ArrayList<Card>> getFoundations() {
		return foundations;
	}

	public ArrayList<Card> getFoundation(int index) {
		return foundations.get(index);
	}

	/**
	 * Returns a new list from the given card to the end of its pile, for example the top three
	 * cards when the card is third from the top. Returns null for a face-down card or one findPile
	 * cannot place, which includes every stock card and any waste card except the top.
	 */
	public ArrayList<Card> getSequenceFrom(Card card) {
		if (card.isFaceUp()) {
			ArrayList<Card> pile = findPile(card);
			if (pile != null) {
				int idx = pile.indexOf(card);
				ArrayList<Card> sequence = new ArrayList<Card>(pile.subList(idx,
						pile.size()));

				return sequence;
			}
		}
		return null;
	}

	/**
	 * Lets callers record moves made outside autoMove and autoMoveToFoundation so undo can reverse
	 * them.
	 */
	public void pushHistory(List<MoveAction> moveActions) {
		moveHistory.add(moveActions);
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	/**
	 * Picks a preset deck from seeds unless shuffle is set, in which case the deck is shuffled and
	 * the cursor stays put. A cursor past the end of seeds wraps: randomIndex back to 0,
	 * seededIndex back to its starting value.
	 */
	public void deal(int[][] seeds) {
		if (seededIndex >= seeds.length)
			seededIndex = 2076;
		if (randomIndex >= seeds.length)
			randomIndex = 0;
		ArrayList<Card> deck = Card
				.createDeck(seeds != null ? (drawThree ? seeds[seededIndex]
						: seeds[randomIndex]) : null);
		shuffleCards(deck, shuffle);
		// Advancing only for unshuffled deals makes the next unshuffled game use the next preset
		// deck of the same mode.
		if (!shuffle)
			if (drawThree)
				seededIndex++;
			else
				randomIndex++;
		stock = new ArrayList<Card>();
		waste = new ArrayList<Card>();
		initialStock = new ArrayList<Card>();
		foundations = new ArrayList<ArrayList<Card>>();
		for (int i = 0; i < 4; i++) {
			foundations.add(new ArrayList<Card>());
		}
		tableau = new ArrayList<ArrayList<Card>>();
		initialTableau = new ArrayList<ArrayList<Card>>();
		// Pile i gets i + 1 cards, taken from the front of the deck, and the same Card objects are
		// put in initialTableau.
		for (int i = 0; i < 7; i++) {
			tableau.add(new ArrayList<Card>());
			initialTableau.add(new ArrayList<Card>());
			for (int j = 0; j <= i; j++) {
				tableau.get(i).add(deck.get(0));
				initialTableau.get(i).add(deck.get(0));
				deck.remove(0);
			}
			// tableau.size() is i + 1 here, which is the index of pile i's last card; for i = 2 it
			// is 3, so index 2, the third card, is turned face up.
			tableau.get(i).get(tableau.size() - 1).setFaceUp(true);
		}
		// The cards left after the tableau is dealt become the stock, in deck order.
		stock.addAll(deck);
		initialStock.addAll(deck);
		moveHistory = new ArrayList<List<MoveAction>>();
		score = 0;
		seconds = 0;
		moveCount = 0;
		recycleCount = 0;
		undoCount = 0;
		gameWon = false;
		autoCompletePending = true;
	}

	/**
	 * Moves only the single card to the foundation. Nothing is added to history and the score does
	 * not change.
	 */
	public boolean tryMoveToFoundation(Card fromCard, int indexTo) {
		if (canPlaceOnFoundation(fromCard, indexTo)) {
			placeOnFoundation(fromCard, indexTo);
			return true;
		}
		return false;
	}

	/**
	 * Checks only the first card of the sequence against the target pile's top; like
	 * tryMoveToFoundation, it records no history and leaves the score alone.
	 */
	public boolean tryMoveToTableau(ArrayList<Card> fromSequence, int indexTo) {
		if (canPlaceStackOnTableau(fromSequence, indexTo)) {
			placeOnTableau(fromSequence, indexTo);
			return true;
		}
		return false;
	}

	public int getRemainingCount() {
		return stock.size() + waste.size();
	}

	/**
	 * Waste and stock are checked first and get index 0. Otherwise every foundation and then every
	 * tableau pile is scanned; a tableau hit keeps the loop index, and a foundation hit replaces
	 * the loop index (7 after the loop) with the foundation number. A card found nowhere gives
	 * null.
	 */
	public Location locate(Card card) {
		Position pos = Position.POS_NONE;
		int i = 0;

		if (waste.contains(card)) {
			pos = Position.POS_WASTE;
		} else if (stock.contains(card)) {
			pos = Position.POS_STOCK;
		} else {
			int foundationIndex = 0;
			for (int j = 0; j < 4; j++) {
				if (foundations.get(j).contains(card)) {
					pos = Position.POS_FOUNDATION;
					foundationIndex = j;
					break;
				}
			}

			for (i = 0; i < 7; i++) {
				if (tableau.get(i).contains(card)) {
					pos = Position.POS_TABLEAU;
					break;
				}
			}
			if (pos != Position.POS_TABLEAU)
				i = foundationIndex;
		}

		return pos != Position.POS_NONE ? new Location(pos, i) : null;
	}

	public ArrayList<Card> getTableau(int index) {
		return tableau.get(index);
	}

	/**
	 * writeValue stores a type tag and the class name before calling writeToParcel, which is why
	 * load must use readValue with a class loader. An IOException is only printed, and the Parcel
	 * is always recycled.
	 */
	public void save(Context context) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeValue(this);
			FileOutputStream fos = context
					.openFileOutput("game.dat", Context.MODE_PRIVATE);
			fos.write(parcel.marshall());
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Sets whether the auto-complete button is still to be offered; deal and reset turn it back on.
	 */
	public void setAutoCompletePending(boolean pending) {
		this.autoCompletePending = pending;
	}

	public int getDrawCount() {
		return drawThree ? 3 : 1;
	}

	/**
	 * Tries the card's sequence on each foundation in order (single cards only), then on each
	 * tableau pile in order, and makes the first move that fits. Returns the cards it moved, with
	 * any newly revealed card placed first, or an empty list when no move fits. Stock cards,
	 * face-down cards and waste cards below the top return empty.
	 */
	public List<Card> autoMove(Card fromCard) {
		if (fromCard == null)
			return Collections.emptyList();
		List<Card> cards = new ArrayList<Card>();
		ArrayList<Card> sequence = getSequenceFrom(fromCard);
		if (sequence == null || stock.contains(fromCard))
			return cards;

		int src = -1, dest = -1;
		Position from = Position.POS_NONE;

		if (waste.contains(fromCard)) {
			src = 0;
			from = Position.POS_WASTE;
		}
		// No break here, so a later tableau match would overwrite an earlier hit. A card is in
		// only one pile, so src ends up as that pile's index.
		for (int i = 0; i < 4; i++)
			if (foundations.get(i).contains(fromCard)) {
				from = Position.POS_FOUNDATION;
				src = i;
			}
		for (int i = 0; i < 7; i++)
			if (tableau.get(i).contains(fromCard)) {
				from = Position.POS_TABLEAU;
				src = i;
			}
		if (src == -1)
			return cards;

		List<MoveAction> moveActions = new ArrayList<MoveAction>();
		if (sequence.size() == 1) {
			for (int i = 0; i < 4; i++) {
				if (tryMoveToFoundation(fromCard, i)) {
					dest = i;
					moveActions.add(new MoveAction(ActionType.ACTION_MOVE,
							from, Position.POS_FOUNDATION, sequence.size(),
							src, dest));
					// After a card leaves a tableau pile, the new top is turned face up if it was
					// hidden. The flip is recorded as a separate FACE_UP action so undo can hide
					// it again.
					if (from == Position.POS_TABLEAU
							&& tableau.get(src).size() > 0) {
						Card revealCard = tableau.get(src).get(
								tableau.get(src).size() - 1);
						if (!revealCard.isFaceUp()) {
							revealCard.setFaceUp(true);
							moveActions.add(new MoveAction(
									ActionType.ACTION_FACE_UP, from, from, 1,
									src, src));
							cards.add(revealCard);

						}
					}
					cards.addAll(sequence);
					moveHistory.add(moveActions);

					// Scoring: a card reaching a foundation from waste or tableau gains 10. A card
					// moving between foundations gains nothing.
					if (from != Position.POS_FOUNDATION)
						score += 10;

					return cards;
				}
			}
		}
		for (int i = 0; i < 7; i++) {
			if (canPlaceStackOnTableau(sequence, i)) {
				placeOnTableau(sequence, i);
				dest = i;
				moveActions.add(new MoveAction(ActionType.ACTION_MOVE, from,
						Position.POS_TABLEAU, sequence.size(), src, dest));
				if (from == Position.POS_TABLEAU && tableau.get(src).size() > 0) {
					Card revealCard = tableau.get(src).get(
							tableau.get(src).size() - 1);
					if (!revealCard.isFaceUp()) {
						revealCard.setFaceUp(true);
						moveActions.add(new MoveAction(
								ActionType.ACTION_FACE_UP, from, from, 1, src,
								src));
						cards.add(revealCard);

					}
				}
				cards.addAll(sequence);
				moveHistory.add(moveActions);

				// A move from a foundation to the tableau costs 15 points; a move from waste or
				// another tableau pile gains 5.
				if (from == Position.POS_FOUNDATION) {
					score -= 15;
				} else {
					score += 5;
				}

				return cards;
			}
		}

		return cards;
	}

	/**
	 * Clamps at zero: setting -30 stores 0. applyRecyclePenalty relies on this.
	 */
	public void setScore(int score) {
		this.score = score;
		if (this.score < 0)
			this.score = 0;
	}

	public void setDrawThree(boolean drawThree) {
		this.drawThree = drawThree;
	}

	/**
	 * Puts the dealt layout back. Each card goes through canonicalCard, so the cached object is
	 * reset and reused. In every pile, every card but the last is face down. Stock order matches
	 * the original deal.
	 */
	public void reset() {
		waste.clear();
		for (int i = 0; i < 4; i++)
			foundations.get(i).clear();
		for (int i = 0; i < 7; i++) {
			ArrayList<Card> cards = tableau.get(i);
			cards.clear();
			ArrayList<Card> initialCards = initialTableau.get(i);
			for (int j = 0; j < initialCards.size(); j++) {
				Card card = canonicalCard(initialCards.get(j));
				if (j < initialCards.size() - 1)
					card.setFaceUp(false);
				else
					card.setFaceUp(true);
				cards.add(card);
			}
		}
		stock.clear();
		for (Card card : initialStock) {
			stock.add(canonicalCard(card));
		}
		moveHistory.clear();
		score = 0;
		seconds = 0;
		moveCount = 0;
		recycleCount = 0;
		gameWon = false;
		autoCompletePending = true;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public void setGameWon(boolean gameWon) {
		this.gameWon = gameWon;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setRecycleCount(int recycleCount) {
		this.recycleCount = recycleCount;
	}

	/**
	 * Every non-empty tableau pile must have a face-up bottom card. In draw-one mode that alone is
	 * enough. Draw-three mode also needs an empty stock and at most one waste card.
	 */
	public boolean isAutoFinishable() {
		for (int i = 0; i < 7; i++) {
			if (tableau.get(i).size() > 0) {
				Card card = tableau.get(i).get(0);
				if (!card.isFaceUp())
					return false;
			}
		}
		return !drawThree || (stock.isEmpty() && waste.size() <= 1);
	}

	public ArrayList<Card> getStock() {
		return stock;
	}

	public ArrayList<Card> getWaste() {
		return waste;
	}

	public boolean hasStockCards() {
		return stock.size() > 0;
	}

	/**
	 * Moves up to one or three cards (getDrawCount) from the front of the stock to the end of the
	 * waste, face up, and stops early if the stock runs out. No history is recorded here.
	 */
	public void drawCards() {

		int cardCount = drawThree ? 3 : 1;

		for (int i = 0; i < cardCount; i++) {
			if (this.hasStockCards()) {
				Card card = stock.get(0);
				card.setFaceUp(true);
				waste.add(card);
				stock.remove(card);
			} else {
				break;
			}
		}
	}

	/**
	 * Only an empty stock can be refilled. Waste cards go back in waste order, face down, so the
	 * first card drawn is again at stock index 0.
	 */
	public void recycleWaste() throws Exception {
		if (hasStockCards()) {
			throw new Exception("Stock pile is not empty");
		}

		int len = waste.size();

		for (int i = 0; i < len; i++) {
			Card card = waste.get(i);
			card.setFaceUp(false);
			stock.add(card);
		}

		waste.clear();
	}

	/**
	 * Pops the newest history group and reverses its actions from last to first. A FACE_UP
	 * recorded after a move is therefore hidden while it is still the source pile's top, before
	 * the moved card returns on top of it. Returns every card it touched and adds one to
	 * undoCount; with empty history it returns an empty list and changes nothing.
	 */
	public ArrayList<Card> undo() {
		ArrayList<Card> cards = new ArrayList<Card>();
		if (moveHistory.size() > 0) {
			List<MoveAction> moveActions = moveHistory.get(moveHistory.size() - 1);
			for (int c = moveActions.size() - 1; c >= 0; c--) {
				MoveAction ma = moveActions.get(c);
				// Undo face up
				if (ma.getAction() == ActionType.ACTION_FACE_UP) {
					if (ma.getFrom() == Position.POS_TABLEAU) {
						ArrayList<Card> src = tableau.get(ma.getFromIndex());
						if (src.size() > 0) {
							cards.add(src.get(src.size() - 1));
							src.get(src.size() - 1).setFaceUp(false);
						}
					}
				} else if (ma.getAction() == ActionType.ACTION_MOVE) {
					if (ma.getFrom() == Position.POS_TABLEAU) {
						switch (ma.getTo()) {
						case POS_FOUNDATION:
							ArrayList<Card> src = foundations.get(ma.getToIndex());
							if (src.size() > 0) {
								Card card = src.get(src.size() - 1);
								cards.add(card);
								tableau.get(ma.getFromIndex()).add(card);
								src.remove(src.size() - 1);
							}
							break;
						case POS_TABLEAU:
							// Moves the last count cards back in their original order. With count
							// 3 and a destination of 8 cards, the index 8 - 3 + i is 5 each time
							// (sizes 8, 7, 6), which gives what were positions 5, 6 and 7.
							for (int i = 0; i < ma.getCount(); i++) {
								ArrayList<Card> src1 = tableau.get(ma
										.getToIndex());
								Card card1 = src1.get(src1.size()
										- ma.getCount() + i);
								cards.add(card1);
								tableau.get(ma.getFromIndex()).add(card1);
								tableau.get(ma.getToIndex()).remove(card1);
							}
							break;
						}
					} else if (ma.getFrom() == Position.POS_FOUNDATION) {
						switch (ma.getTo()) {
						case POS_TABLEAU:
							ArrayList<Card> src = tableau.get(ma.getToIndex());
							if (src.size() > 0) {
								cards.add(src.get(src.size() - 1));
								foundations.get(ma.getFromIndex()).add(
										src.get(src.size() - 1));
								src.remove(src.size() - 1);
							}
							break;
						case POS_FOUNDATION:
							ArrayList<Card> src1 = foundations
									.get(ma.getToIndex());
							if (src1.size() > 0) {
								Card card = src1.get(src1.size() - 1);
								cards.add(card);
								foundations.get(ma.getFromIndex()).add(card);
								src1.remove(src1.size() - 1);
							}
						}
					} else if (ma.getFrom() == Position.POS_STOCK) {
						switch (ma.getTo()) {
						case POS_WASTE:
							// Reverses a draw: the last count waste cards go one by one to the
							// front of the stock, face down, so the stock's old order is restored.
							// The loop stops early if the waste empties.
							for (int i = 0; i < ma.getCount(); i++) {
								int index = waste.size() - 1;
								if (index == -1)
									break;
								cards.add(waste.get(index));
								stock.add(0, waste.get(waste.size() - 1));
								stock.get(0).setFaceUp(false);
								waste.remove(waste.size() - 1);
							}
						}
					} else if (ma.getFrom() == Position.POS_WASTE) {
						switch (ma.getTo()) {
						case POS_TABLEAU:
							ArrayList<Card> src2 = tableau.get(ma.getToIndex());
							cards.add(src2.get(src2.size() - 1));
							waste.add(src2.get(src2.size() - 1));
							src2.remove(src2.size() - 1);
							break;
						case POS_FOUNDATION:
							ArrayList<Card> src3 = foundations.get(ma
									.getToIndex());
							cards.add(src3.get(src3.size() - 1));
							waste.add(src3.get(src3.size() - 1));
							src3.remove(src3.size() - 1);
							break;
						// A WASTE to STOCK action reverses a recycle: every stock card goes back
						// to the waste, face up.
						case POS_STOCK:
							cards.addAll(stock);
							waste.addAll(stock);
							stock.clear();

							for (int i = 0; i < waste.size(); i++) {
								waste.get(i).setFaceUp(true);
							}
						}
					}
				}
			}
			moveHistory.remove(moveHistory.size() - 1);
			undoCount++;
		}
		return cards;
	}

	public boolean canUndo() {
		return moveHistory.size() > 0;
	}

	/**
	 * Builds a list of hint moves without changing any pile. It covers moves to foundations, kings
	 * to empty piles, waste and tableau sequences onto tableau tops, and a card taken back from a
	 * foundation when that opens another move.
	 */
	public ArrayList<MoveAction> findAvailableMoves() {
		boolean hasAce = false;
		boolean hasEmptyFoundation = false;
		ArrayList<MoveAction> moveActions = new ArrayList<MoveAction>();

		// Move to Foundation
		for (int j = 0; j < 4; j++) {
			Card prevCard = null;
			if (!foundations.get(j).isEmpty()) {
				prevCard = foundations.get(j).get(foundations.get(j).size() - 1);
			}
			// Waste pile
			if (waste.size() > 0) {
				Card fromCard = waste.get(waste.size() - 1);

				// An ace from the waste is offered once, on the first empty foundation. hasAce
				// keeps empty foundations later in the loop from adding the same hint again.
				if (!hasAce && fromCard.getRank() == 1 && prevCard == null) {
					moveActions.add(new MoveAction(ActionType.ACTION_MOVE,
							Position.POS_WASTE, Position.POS_FOUNDATION, 0, 0,
							j));
					hasAce = true;
				} else {
					if (prevCard != null
							&& fromCard.getSuit() == prevCard.getSuit()
							&& fromCard.getRank() == (prevCard.getRank() + 1))
						moveActions.add(new MoveAction(ActionType.ACTION_MOVE,
								Position.POS_WASTE, Position.POS_FOUNDATION, 1,
								0, j));
				}
			}
			// Tableau
			for (int i = 0; i < 7; i++) {
				if (!tableau.get(i).isEmpty()) {
					Card fromCard = tableau.get(i).get(
							tableau.get(i).size() - 1);
					// hasEmptyFoundation is set only after foundation j is checked. Tableau aces
					// are therefore offered on each foundation up to and including the first empty
					// one, and not on empty foundations after it.
					if (fromCard.getRank() == 1 && prevCard == null && !hasEmptyFoundation)
						moveActions.add(new MoveAction(ActionType.ACTION_MOVE,
								Position.POS_TABLEAU, Position.POS_FOUNDATION,
								1, i, j));
					else if (prevCard != null
							&& fromCard.getSuit() == prevCard.getSuit()
							&& fromCard.getRank() == (prevCard.getRank() + 1))
						moveActions.add(new MoveAction(ActionType.ACTION_MOVE,
								Position.POS_TABLEAU, Position.POS_FOUNDATION,
								1, i, j));
				}
			}
			hasEmptyFoundation = hasEmptyFoundation || prevCard == null;
		}

		// hasKingSpace becomes true when at least four piles are empty or start with a face-up
		// king. For example, two empty piles and two king-led piles reach the limit of four and
		// stop the scan.
		boolean hasKingSpace = false;
		boolean hasKing;
		int kingCount = 0;
		for (int j = 0; j < 7; j++) {
			ArrayList<Card> cards = tableau.get(j);
			hasKing = cards.isEmpty()
					|| (cards.get(0).isFaceUp() && cards.get(0).getRank() == 13);
			if (hasKing) {
				kingCount++;
				if (kingCount == 4) {
					hasKingSpace = true;
					break;
				}
			}
		}

		for (int i = 0; i < 7; i++) {
			List<Card> fromCards = tableau.get(i);

			if (fromCards.isEmpty()) {
				if (waste.size() > 0
						&& waste.get(waste.size() - 1).getRank() == 13) {
					moveActions.add(new MoveAction(ActionType.ACTION_MOVE,
							Position.POS_WASTE, Position.POS_TABLEAU, 1, 0, i));
				}

				// Face-up kings at index 0 are skipped: moving them would only move a king-led
				// pile to another empty pile and free nothing.
				for (int j = 0; j < 7; j++) {
					if (i != j) {
						for (int k = 0; k < tableau.get(j).size(); k++) {
							Card card = tableau.get(j).get(k);
							if (k != 0 && card.isFaceUp()
									&& card.getRank() == 13) {
								moveActions.add(new MoveAction(
										ActionType.ACTION_MOVE,
										Position.POS_TABLEAU,
										Position.POS_TABLEAU, tableau.get(j)
												.size() - k, j, i));
							}
						}
					}
				}

				continue;
			}

			Card fromCard = fromCards.get(fromCards.size() - 1);
			Card toCard;
			// Waste pile
			if (waste.isEmpty()) {
				toCard = null;
			} else {
				toCard = waste.get(waste.size() - 1);
			}
			if (toCard != null) {
				if (toCard.getRank() + 1 == fromCard.getRank()
						&& !toCard.isSameColor(fromCard))
					moveActions.add(new MoveAction(ActionType.ACTION_MOVE,
							Position.POS_WASTE, Position.POS_TABLEAU, 1, 0,
							i));
			}
			// Tableau
			for (int k = 0; k < 7; k++) {
				if (i != k) {
					for (int j = 0; j < tableau.get(k).size(); j++) {
						if (canMoveSequence(fromCard, k, j, hasKingSpace,
								true)) {
							moveActions
									.add(new MoveAction(
											ActionType.ACTION_MOVE,
											Position.POS_TABLEAU,
											Position.POS_TABLEAU, tableau
													.get(k).size() - j, k, i));
						}
					}
				}
			}
			// Foundation
			for (int k = 0; k < foundations.size(); k++) {
				ArrayList<Card> fromCards1 = foundations.get(k);

				if (!fromCards1.isEmpty()) {
					toCard = fromCards1.get(fromCards1.size() - 1);
					// Taking a foundation card back is suggested only if it fits on pile i and the
					// waste top or some tableau sequence could then be placed on it.
					if (canStackOn(toCard, fromCard)) {
						boolean could = false;
						if (waste.size() > 0
								&& canStackOn(
										waste.get(waste.size() - 1), toCard))
							could = true;
						for (int j = 0; j < 7 && !could; j++) {
							if (i != j) {
								for (int h = 0; h < tableau.get(j).size(); h++) {
									if (canMoveSequence(toCard, j, h, hasKingSpace,
											false)) {
										could = true;
										break;
									}
								}
							}
						}
						if (could)
							moveActions.add(new MoveAction(
											ActionType.ACTION_MOVE,
											Position.POS_FOUNDATION,
											Position.POS_TABLEAU, 1, k, i));
					}
				}
			}
		}
		return moveActions;
	}

	/**
	 * Moves at most one card per call: the first tableau top, scanning piles in order, that fits a
	 * foundation, otherwise the waste top. Each move gains 10 points and becomes its own history
	 * entry. An ace goes to the first empty foundation. Returns the moved card, or an empty list.
	 */
	public ArrayList<Card> autoMoveToFoundation() {
		ArrayList<Card> cards = new ArrayList<Card>();
		ArrayList<MoveAction> moveActions = new ArrayList<MoveAction>();
		int ti = -1;

		for (int i = 0; i < 7; i++) {
			if (!tableau.get(i).isEmpty()) {
				Card fromCard = tableau.get(i).get(tableau.get(i).size() - 1);
				if (fromCard.getRank() == 1) {
					for (int j = 0; j < 4; j++) {
						if (foundations.get(j).isEmpty()) {
							ti = j;
							break;
						}
					}
				} else {
					for (int j = 0; j < 4; j++) {
						if (foundations.get(j).size() > 0) {
							Card toCard = foundations.get(j).get(
									foundations.get(j).size() - 1);
							if (toCard.getRank() + 1 == fromCard.getRank()
									&& toCard.getSuit() == fromCard.getSuit()) {
								ti = j;
								break;
							}
						}
					}
				}
				if (ti != -1) {
					moveActions.add(new MoveAction(ActionType.ACTION_MOVE,
							Position.POS_TABLEAU, Position.POS_FOUNDATION, 1,
							i, ti));
					moveHistory.add(moveActions);
					placeOnFoundation(fromCard, ti);

					score += 10;

					cards.add(fromCard);

					return cards;
				}
			}
		}

		if (!waste.isEmpty()) {
			Card fromCard = waste.get(waste.size() - 1);

			if (fromCard.getRank() == 1) {
				for (int j = 0; j < 4; j++) {
					if (foundations.get(j).size() == 0) {
						ti = j;
						break;
					}
				}
			} else {
				for (int j = 0; j < 4; j++) {
					if (foundations.get(j).size() > 0) {
						Card toCard = foundations.get(j).get(
								foundations.get(j).size() - 1);
						if (toCard.getRank() + 1 == fromCard.getRank()
								&& toCard.getSuit() == fromCard.getSuit()) {
							ti = j;
							break;
						}
					}
				}
			}

			if (ti != -1) {
				moveActions.add(new MoveAction(ActionType.ACTION_MOVE,
						Position.POS_WASTE, Position.POS_FOUNDATION, 1, 0, ti));

				moveHistory.add(moveActions);
				placeOnFoundation(fromCard, ti);

				score += 10;

				cards.add(fromCard);
			}
		}
		return cards;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them, so the two must be changed
	 * together. drawThree and shuffle are not stored and stay false until set. The static
	 * cardIndex is then rebuilt from the live piles, so cardAt and reset reuse these same objects.
	 */
	public Klondike(Parcel source) {
		stock = new ArrayList<Card>();
		waste = new ArrayList<Card>();
		foundations = new ArrayList<ArrayList<Card>>();
		tableau = new ArrayList<ArrayList<Card>>();
		initialStock = new ArrayList<Card>();
		initialTableau = new ArrayList<ArrayList<Card>>();
		moveHistory = new ArrayList<List<MoveAction>>();

		source.readTypedList(stock, Card.CREATOR);
		source.readTypedList(waste, Card.CREATOR);
		for (int i = 0; i < 4; i++) {
			ArrayList<Card> foundation = new ArrayList<Card>();
			source.readTypedList(foundation, Card.CREATOR);
			foundations.add(foundation);
		}
		for (int i = 0; i < 7; i++) {
			ArrayList<Card> tabl = new ArrayList<Card>();
			source.readTypedList(tabl, Card.CREATOR);
			tableau.add(tabl);
		}
		source.readTypedList(initialStock, Card.CREATOR);
		for (int i = 0; i < 7; i++) {
			ArrayList<Card> tabl = new ArrayList<Card>();
			source.readTypedList(tabl, Card.CREATOR);
			initialTableau.add(tabl);
		}

		int historySize = source.readInt();
		for (int i = 0; i < historySize; i++) {
			ArrayList<MoveAction> moveActions = new ArrayList<MoveAction>();
			source.readTypedList(moveActions, MoveAction.CREATOR);
			moveHistory.add(moveActions);
		}
		seconds = source.readInt();
		score = source.readInt();
		this.moveCount = source.readInt();
		recycleCount = source.readInt();
		undoCount = source.readInt();
		gameWon = source.readByte() == 1;
		autoCompletePending = (source.readByte() == 1);
		randomIndex = source.readInt();
		seededIndex = source.readInt();

		cardIndex = new SparseArray<Card>();

		for (int i = 0; i < stock.size(); i++) {
			int idx = stock.get(i).getSuit() * 13 + stock.get(i).getRank() - 1;
			cardIndex.put(idx, stock.get(i));
		}

		for (int i = 0; i < waste.size(); i++) {
			int idx = waste.get(i).getSuit() * 13 + waste.get(i).getRank() - 1;
			cardIndex.put(idx, waste.get(i));
		}

		for (int i = 0; i < 4; i++) {
			ArrayList<Card> foundation = getFoundation(i);
			for (int j = 0; j < foundation.size(); j++) {
				int idx = foundation.get(j).getSuit() * 13
						+ foundation.get(j).getRank() - 1;
				cardIndex.put(idx, foundation.get(j));
			}
		}
		for (int i = 0; i < 7; i++) {
			ArrayList<Card> tableau = getTableau(i);
			for (int j = 0; j < tableau.size(); j++) {
				int idx = tableau.get(j).getSuit() * 13
						+ tableau.get(j).getRank() - 1;
				cardIndex.put(idx, tableau.get(j));
			}
		}
	}

	/**
	 * Starts the draw-one cursor at a random seed and the draw-three cursor at its fixed start,
	 * then deals the first game.
	 */
	public Klondike(int[][] seeds) {
		randomIndex = (int) (Math.random() * seeds.length);
		seededIndex = 2076;
		cardIndex = new SparseArray<Card>();
		deal(seeds);
	}

	/**
	 * Solved when each foundation holds 13 cards with a king on top.
	 */
	public synchronized boolean isSolved() {
		for (int i = 0; i < 4; i++) {
			if (foundations.get(i).size() != 13)
				return false;
			if (foundations.get(i).get(foundations.get(i).size() - 1).getRank() != 13)
				return false;
		}

		return true;
	}

	public Card getSelectedCard() {
		return selectedCard;
	}

	public void clearSelectedCard() {
		selectedCard = null;
	}

	/**
	 * Collects the stock and waste cards that later draws could expose. In draw-three mode, with
	 * 10 stock cards these are indices 2, 5 and 8 plus the leftover last card at 9. With 6 waste
	 * cards, wi is 2, then 1 because 6 divides evenly, giving only waste index 2. In draw-one mode
	 * it is the whole stock and every waste card but the top. Returns true if any of them fits a
	 * foundation top or a tableau top.
	 */
	public boolean hasPossibleMove() {
		// Count stock card
		List<Card> stockCards = new ArrayList<Card>();

		int count = drawThree ? 3 : 1;

		int wi = waste.size() / count;

		if (drawThree) {
			int si = stock.size() / count;

			for (int i = 1; i <= si; i++)
				stockCards.add(stock.get(i * count - 1));

			if (stock.size() % count != 0)
				stockCards.add(stock.get(stock.size() - 1));
		} else
			stockCards.addAll(stock);
		
		if (waste.size() % count == 0) {
			wi--;
		}

		for (int i = 1; i <= wi; i++)
			stockCards.add(waste.get(i * count - 1));

		for (int i = 0; i < 4; i++) {
			Card foundationCard = null;
			if (!foundations.get(i).isEmpty()) {
				foundationCard = foundations.get(i).get(
						foundations.get(i).size() - 1);
			}

			for (Card stockCard : stockCards) {
				if (stockCard.getRank() == 1 && foundationCard == null
						|| (foundationCard != null
								&& stockCard.getSuit() == foundationCard
										.getSuit() && stockCard.getRank() == foundationCard
								.getRank() + 1)) {
					return true;
				}
			}
		}

		for (int i = 0; i < 7; i++) {
			Card tableauCard = null;

			if (!tableau.get(i).isEmpty()) {
				tableauCard = tableau.get(i).get(tableau.get(i).size() - 1);
			}

			for (Card stockCard : stockCards) {
				if (stockCard.getRank() == 13 && tableauCard == null
						|| (tableauCard != null
								&& stockCard.getRank() + 1 == tableauCard
										.getRank() && !stockCard
								.isSameColor(tableauCard))) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * In draw-three mode, 20 points are lost only when recycleCount is a multiple of 3. In
	 * draw-one mode, every call costs 100. setScore keeps the result at zero or above.
	 */
	public void applyRecyclePenalty() {

		if (this.getDrawCount() == 3) {
			if (this.getRecycleCount() % 3 == 0) {
				this.setScore(this.score - 20);
			}
		} else {
			this.setScore(this.getScore() - 100);
		}

	}

	public int getMoveCount() {
		return moveCount;
	}

	public void incrementMoveCount() {
		moveCount = moveCount + 1;
	}

	public int getScore() {
		return score;
	}

	public boolean isAutoCompletePending() {
		return autoCompletePending;
	}

	/**
	 * Write order is a format shared with the Parcel constructor: piles, initial layout, history
	 * size followed by each group, then counters, flags and seed cursors.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(stock);
		dest.writeTypedList(waste);
		for (int i = 0; i < 4; i++)
			dest.writeTypedList(foundations.get(i));
		for (int i = 0; i < 7; i++)
			dest.writeTypedList(tableau.get(i));
		dest.writeTypedList(initialStock);
		for (int i = 0; i < 7; i++)
			dest.writeTypedList(initialTableau.get(i));
		dest.writeInt(moveHistory.size());
		for (int i = 0; i < moveHistory.size(); i++) {
			dest.writeTypedList(moveHistory.get(i));
		}
		dest.writeInt(seconds);
		dest.writeInt(score);
		dest.writeInt(moveCount);
		dest.writeInt(recycleCount);
		dest.writeInt(undoCount);
		dest.writeByte((byte) (gameWon ? 1 : 0));
		dest.writeByte((byte) (autoCompletePending ? 1 : 0));
		dest.writeInt(randomIndex);
		dest.writeInt(seededIndex);
	}

	public boolean isDrawThree() {
		return drawThree;
	}

	public boolean isGameWon() {
		return gameWon;
	}

	public int getSeconds() {
		return seconds;
	}

	/**
	 * Returns the single shared Card for a rank and suit, for example key 26 for rank 1 and suit
	 * 2. A cached card is reset; otherwise a new one is created and cached.
	 */
	public static Card cardAt(int rank, int suit) {
		int index = suit * 13 + rank - 1;
		Card card = cardIndex.get(index);
		if (card != null) {
			card.reset();
		} else {
			card = new Card(rank, suit);
			cardIndex.put(index, card);
		}
		return card;
	}

	private void recordCardIndices(ArrayList<Card> cards) {
		for (int i = 0; i < cards.size(); i++) {
			Card card = cards.get(i);
			cardIndices[i] = card.getSuit() * 13 + card.getRank();
		}
	}

	/**
	 * Swap shuffle: position i swaps with a random position from i to the end, so each position is
	 * settled once. recordCardIndices runs only for shuffled decks.
	 */
	private void shuffleCards(ArrayList<Card> cards, boolean shuffleCards) {
		if (shuffleCards) {
			int count = cards.size();

			for (int i = 0; i < count; i++) {
				int rnd = (int) (Math.random() * (count - i) + i);

				Card temp = cards.get(i);
				cards.set(i, cards.get(rnd));
				cards.set(rnd, temp);
			}
			recordCardIndices(cards);
		}
	}

	/**
	 * True when the card at pos in pile i fits on card and moving it gains something. Either pos
	 * is the pile's bottom and hasKingSpace is false, or the card below it is face down. When
	 * skipFoundation is set, the card below may instead be the next card for a foundation.
	 */
	private boolean canMoveSequence(Card card, int i, int pos, boolean hasKingSpace,
			boolean skipFoundation) {
		boolean canStack = canStackOn(tableau.get(i).get(pos), card);

		if (canStack) {
			boolean freeSpaceAvailable = (pos - 1 < 0 && !hasKingSpace)
					|| (pos - 1 >= 0 && !tableau.get(i).get(pos - 1)
							.isFaceUp());
			canStack = freeSpaceAvailable;

			if (skipFoundation) {
				boolean foundationSpaceAvailable = (pos - 1 >= 0)
						&& isNextOnFoundation(tableau.get(i).get(pos - 1));
				canStack = canStack || foundationSpaceAvailable;
			}
		}

		return canStack;
	}

	/**
	 * Despite the parameter names, stack is the card being moved and card is the target: a red 6
	 * that is face up stacks on a black 7.
	 */
	private boolean canStackOn(Card stack, Card card) {
		return stack.isFaceUp()
				&& stack.getRank() + 1 == card.getRank()
				&& !stack.isSameColor(card);
	}

	/**
	 * An ace fits any empty foundation. Any other card needs a non-empty foundation of its own
	 * suit topped by the rank just below; a 5 on top accepts only the 6 of that suit.
	 */
	private boolean canPlaceOnFoundation(Card someCard, int indexTo) {
		boolean canMove = true;

		// The card is an Ace, add it if the field is empty
		if (someCard.getRank() == 1 && foundations.get(indexTo).size() == 0) {
			return canMove;
		}

		// Only add cards from the same suit, but in ascending order
		ArrayList<Card> dest = foundations.get(indexTo);
		canMove = dest.size() > 0
				&& someCard.getSuit() == dest.get(dest.size() - 1).getSuit()
				&& someCard.getRank() - 1 == dest.get(dest.size() - 1)
						.getRank();

		return canMove;
	}

	private boolean canPlaceStackOnTableau(ArrayList<Card> fromSequence,
			int indexTo) {
		return canPlaceCardOnTableau(fromSequence.get(0), indexTo);
	}

	/**
	 * The moved card becomes selectedCard. The source is found before the card is added, because
	 * afterwards findFoundation would find the target first.
	 */
	private void placeOnFoundation(Card someCard, int indexTo) {
		selectedCard = someCard;
		ArrayList<Card> src = findPile(someCard);
		foundations.get(indexTo).add(someCard);
		src.remove(someCard);
	}

	/**
	 * removeAll drops the sequence from its source pile, and addAll appends it to the target in
	 * the same order.
	 */
	private void placeOnTableau(ArrayList<Card> fromSequence, int indexTo) {
		ArrayList<Card> src = findPile(fromSequence.get(0));
		src.removeAll(fromSequence);
		ArrayList<Card> dest = tableau.get(indexTo);
		dest.addAll(fromSequence);
	}

	private ArrayList<Card> findFoundation(Card someCard) {
		for (int i = 0; i < 4; i++) {
			if (foundations.get(i).contains(someCard))
				return foundations.get(i);
		}
		return null;
	}

	/**
	 * A king fits an empty pile. Any other card needs a non-empty pile whose top is one rank
	 * higher and of the other color. A null card never fits.
	 */
	private boolean canPlaceCardOnTableau(Card someCard, int indexTo) {
		if (someCard != null) {
			if (someCard.getRank() == 13 && tableau.get(indexTo).size() == 0)
				return true;
			else
				return (tableau.get(indexTo).size() > 0
						&& !someCard.isSameColor(tableau.get(indexTo).get(
								tableau.get(indexTo).size() - 1)) && someCard
						.getRank() + 1 == tableau.get(indexTo)
						.get(tableau.get(indexTo).size() - 1).getRank());
		}
		return false;
	}

	private ArrayList<Card> findTableau(Card someCard) {
		for (int i = 0; i < 7; i++) {
			if (tableau.get(i).contains(someCard))
				return tableau.get(i);
		}
		return null;
	}

	/**
	 * Foundations are searched first, then tableau piles; the waste counts only if the card is its
	 * top card. Stock cards always give null.
	 */
	private ArrayList<Card> findPile(Card someCard) {
		ArrayList<Card> pile = findFoundation(someCard);
		if (pile == null)
			pile = findTableau(someCard);
		if (pile == null) {
			if (waste.size() > 0
					&& waste.get(waste.size() - 1) == someCard)
				pile = waste;
		}
		return pile;
	}

	/**
	 * True if the card is the next rank, in the same suit, for any non-empty foundation.
	 */
	private boolean isNextOnFoundation(Card tableauCard) {
		for (int i = 0; i < 4; i++) {
			if (!foundations.get(i).isEmpty()) {
				Card foundationCard = foundations.get(i).get(
						foundations.get(i).size() - 1);

				boolean so = tableauCard.getSuit() == foundationCard.getSuit();
				boolean ro = tableauCard.getRank() == foundationCard.getRank() + 1;

				if (so && ro) {
					return true;
				}
			}
		}

		return false;
	}

	private static Card canonicalCard(Card card) {
		return cardAt(card.getRank(), card.getSuit());
	}

	/**
	 * Reads the whole saved file into memory, rebuilds the game through readValue and CREATOR, and
	 * returns null on any failure, including a missing file.
	 */
	public static Klondike load(Context context) {
		Parcel parcel = Parcel.obtain();
		try {
			FileInputStream fis = context.openFileInput("game.dat");
			byte[] data = new byte[fis.available()];
			fis.read(data);
			fis.close();
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			ClassLoader loader = Klondike.class.getClassLoader();
			return (Klondike) parcel.readValue(loader);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			parcel.recycle();
		}
		return null;
	}
}
