/*
 * No-op Animator.AnimatorListener bound to one view, so subclasses override only the callbacks
 * they need.
 */
package org.lanlelin.rating.prompt.anim;

import android.animation.Animator;
import android.view.View;

/**
 * Animator listener for one view; subclasses override the callbacks they need.
 */
public class ViewAnimatorListener implements Animator.AnimatorListener {
	/**
	 * Protected so overriding callbacks can act on the animated view.
	 */
	protected final View view;

	public ViewAnimatorListener(View view) {
		this.view = view;
	}

	public void onAnimationStart(Animator animation) {
	}

	public void onAnimationEnd(Animator animation) {
	}

	public void onAnimationCancel(Animator animation) {
	}

	public void onAnimationRepeat(Animator animation) {
	}
}
