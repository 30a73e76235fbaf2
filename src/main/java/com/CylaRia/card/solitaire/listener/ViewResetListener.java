/*
 * Runs when an animation ends and turns the translation left on its views into a real layout
 * position, with translation reset to zero. The card then stays where it is drawn, and later
 * layout-based moves, such as those in CardDragListener, start from that spot. The finished flag
 * makes the reset run at most once per start. onAnimationStart clears it again. The views can be
 * one view, a list, or a list swapped in later through setViews.
 */
package com.CylaRia.card.solitaire.listener;

import android.animation.Animator;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewResetListener implements Animator.AnimatorListener {
   private boolean finished;
   private List<View> views;

   public ViewResetListener(View view) {
      // The singleton list cannot be changed, but it is only ever read here.
      this.views = Collections.singletonList(view);
   }

   public ViewResetListener(ArrayList<View> views) {
      this.views = views;
   }

   public void setViews(ArrayList<View> views) {
      this.views = views;
   }

   public void onAnimationCancel(Animator animator) {
   }

   public void onAnimationEnd(Animator animator) {
      // A second end callback without a new start does nothing, so the translation is not folded
      // in twice.
      if(!this.finished) {
         this.finished = true;
         if(this.views != null) {
            // Move each view to where the animation left it and clear the translation
            for(int i = 0; i < this.views.size(); ++i) {
               View view = this.views.get(i);
               // getX includes translation. A view with left 100 and translationX 50 is laid out
               // at 150 with translation 0, and it does not move on screen.
               int x = (int)view.getX();
               int y = (int)view.getY();
               view.setTranslationX(0.0F);
               view.setTranslationY(0.0F);
               view.layout(x, y, x + this.views.get(i).getWidth(), y + this.views.get(i).getHeight());
               view.clearAnimation();
            }
         }
      }

   }

   public void onAnimationRepeat(Animator animator) {
   }

   public void onAnimationStart(Animator animator) {
      this.finished = false;
   }
}
