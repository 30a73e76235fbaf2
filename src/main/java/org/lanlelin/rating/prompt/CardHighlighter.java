/*
 * Plays a 300 ms pulse on a card view, scaling it up and back to normal size on both axes. The
 * card is first raised above its siblings so the enlarged image draws over them.
 */
package org.lanlelin.rating.prompt;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;

public class CardHighlighter {
	/**
	 * Briefly enlarges the card that just reached a foundation; tablets get a smaller pulse.
	 */
	public static void highlight(Context context, View card, int suit, boolean isTablet) {
		// Peak scale: 15% larger on tablets, 30% larger otherwise.
		float scale = isTablet ? 1.15f : 1.3f;
		ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(card,
				PropertyValuesHolder.ofFloat("scaleX", 1f, scale, 1f),
				PropertyValuesHolder.ofFloat("scaleY", 1f, scale, 1f));
		pulse.setDuration(300);
		// Raised before starting so neighbouring cards do not cover the enlarged card during the
		// pulse.
		card.bringToFront();
		pulse.start();
	}
}
