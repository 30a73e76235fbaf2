/*
 * Builds the victory animation from laid-out card views. Each card gets its own ObjectAnimator
 * that moves it below the screen at a random x while turning it once. Start delays grow by
 * CARD_DELAY per card across all piles in order. All animators go into one AnimatorSet played
 * together, and the caller's listener hears about the set as a whole.
 */
package org.lanlelin.rating.prompt;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CardAnimations {
	/**
	 * Milliseconds between the starts of consecutive cards; the nth card overall starts after
	 * (n-1) × 60 ms.
	 */
	private static final long CARD_DELAY = 60;
	private static final long FALL_DURATION = 1000;

	/**
	 * The victory animation: pile by pile, from each pile's top card down, the cards fly off the
	 * bottom of the screen at a random spot, spinning.
	 */
	public static CardAnimation create(List<List<View>> piles, float cardWidth, float cardHeight,
			float screenWidth, float screenHeight, Animator.AnimatorListener listener) {
		Random random = new Random();
		List<Animator> falls = new ArrayList<Animator>();
		long delay = 0;
		for (List<View> pile : piles) {
			// Walks from the last index, the top card, down to the bottom card.
			for (int i = pile.size() - 1; i >= 0; i--) {
				View card = pile.get(i);
				// The target left edge is uniform in [-cardWidth, screenWidth), and subtracting
				// getLeft turns it into a translation. Example: width 1000, card 100, random 0.5
				// gives 450; a card at left 200 moves by 250.
				float toX = random.nextFloat() * (screenWidth + cardWidth) - cardWidth - card.getLeft();
				// Moves the card's top to screenHeight + cardHeight, one card height past the
				// bottom edge, so the whole card leaves the screen.
				float toY = screenHeight + cardHeight - card.getTop();
				ObjectAnimator fall = ObjectAnimator.ofPropertyValuesHolder(card,
						PropertyValuesHolder.ofFloat("translationX", 0f, toX),
						PropertyValuesHolder.ofFloat("translationY", 0f, toY),
						PropertyValuesHolder.ofFloat("rotation", 0f, 360f));
				fall.setDuration(FALL_DURATION);
				fall.setStartDelay(delay);
				delay += CARD_DELAY;
				falls.add(fall);
			}
		}
		AnimatorSet set = new AnimatorSet();
		// Playing together while each animator keeps its own start delay yields the staggered
		// cascade rather than simultaneous falls.
		set.playTogether(falls);
		set.addListener(listener);
		return new CardAnimation(set);
	}
}
