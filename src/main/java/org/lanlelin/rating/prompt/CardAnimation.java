/*
 * Thin handle around the AnimatorSet built by CardAnimations.create, letting callers start or
 * cancel the whole victory animation at once.
 */
package org.lanlelin.rating.prompt;

import android.animation.AnimatorSet;

/**
 * A running victory animation. stop() cancels it, which reports cancel and then end to its
 * listener.
 */
public class CardAnimation {
	private final AnimatorSet set;

	/**
	 * Package-private, so only CardAnimations creates instances.
	 */
	CardAnimation(AnimatorSet set) {
		this.set = set;
	}

	public void start() {
		set.start();
	}

	public void stop() {
		set.cancel();
	}
}
