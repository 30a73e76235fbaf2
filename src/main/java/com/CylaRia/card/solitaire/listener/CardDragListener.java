/*
 * Turns touch events on card views into drags on the Klondike board. DOWN records where the card
 * was gripped and where the gesture began. MOVE lays out the touched card's sequence, or a lone
 * stock card, under the finger. UP decides between a drag and a tap and passes that to
 * activity.onCardDropped. The dragging flag blocks a second DOWN until UP or CANCEL clears it.
 * moveCount and startX/startY exist only for the drag-or-tap decision in endDrag.
 */
package com.CylaRia.card.solitaire.listener;

import android.view.MotionEvent;
import android.view.View;

import com.CylaRia.card.solitaire.activity.KlondikeActivity;
import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.view.CardImageView;

import java.util.ArrayList;

public class CardDragListener implements View.OnTouchListener {
   private KlondikeActivity activity;
   /**
    * Grip point on the card: x within the view, and raw y minus the view's top. It keeps the card
    * from jumping to the finger.
    */
   private int[] touchOffset;
   private boolean moved;
   private boolean dragging;
   /**
    * Number of MOVE events handled since the last DOWN.
    */
   private int moveCount;
   private float startX;
   private float startY;

   public CardDragListener(KlondikeActivity activity) {
      this.touchOffset = new int[]{0, 0};
      this.moved = false;
      this.dragging = false;
      this.startX = 0.0F;
      this.startY = 0.0F;
      this.activity = activity;
   }

   /**
    * Ignored while a drag is already in progress or the presenter is busy. The idle hint is
    * stopped before anything moves.
    */
   private boolean startDrag(View view, MotionEvent event) {
      if(!this.dragging && !this.activity.isBusy()) {
         this.activity.stopHint();
         this.touchOffset[0] = (int)event.getX();
         this.touchOffset[1] = (int)(event.getRawY() - (float)view.getTop());
         this.moved = false;
         this.dragging = true;
         this.moveCount = 0;
         this.startX = event.getRawX();
         this.startY = event.getRawY();
         return true;
      } else {
         return false;
      }
   }

   private boolean moveDrag(View view, MotionEvent event) {
      boolean handled = false;
      // When the game is not in play, MOVE events are left unconsumed.
      if(this.activity.isPlaying()) {
         int rawX = (int)event.getRawX();
         int top = (int)event.getRawY();
         Card card = ((CardImageView)view).getCard();
         if(card == null) {
            handled = true;
         } else {
            ArrayList<Card> stack = this.activity.getGame().getSequenceFrom(card);
            // Subtracting the grip offset keeps the same point of the card under the finger for
            // the whole drag.
            int left = rawX - this.touchOffset[0];
            top -= this.touchOffset[1];
            if(stack == null) {
               ArrayList<Card> stockCards = this.activity.getGame().getStock();
               // A card outside a sequence moves only if it is a stock card. The event still
               // counts as a move either way.
               if(stockCards != null && stockCards.size() > 0 && stockCards.contains(((CardImageView)view).getCard())) {
                  view.layout(left, top, left + view.getWidth(), top + view.getHeight());
                  view.bringToFront();
                  view.postInvalidate();
               }
            } else {
               // Drag the whole stack, keeping each card's overlap below the previous one
               for(int i = 0; i < stack.size(); ++i) {
                  CardImageView cardView = this.activity.getCardView(stack.get(i));
                  // With an overlap of 30, the third card (i = 2) is placed 60 px below the
                  // dragged top.
                  int offset = this.activity.getCardOverlap() * i;
                  cardView.layout(left, top + offset, left + cardView.getWidth(), top + cardView.getHeight() + this.activity.getCardOverlap() * i);
                  cardView.bringToFront();
                  cardView.postInvalidate();
               }
            }

            this.moved = true;
            ++this.moveCount;
            handled = true;
         }
      }

      return handled;
   }

   private boolean endDrag(View view, MotionEvent event) {
      // More than 5 MOVE events always counts as a drag. Otherwise the finger must travel more
      // than a quarter of the view's width and also more than a quarter of its height. For a
      // 100x140 card that means over 25 px across and over 35 px down, so a straight vertical pull
      // of few events counts as a tap.
      if(this.moveCount > 5) {
         this.moved = true;
      } else if(Math.abs(event.getRawX() - this.startX) > (float)(view.getWidth() / 4) && Math.abs(event.getRawY() - this.startY) > (float)(view.getHeight() / 4)) {
         this.moved = true;
      } else {
         this.moved = false;
      }

      boolean handled = this.activity.onCardDropped((CardImageView)view, this.moved);
      // The drag is cleared whatever onCardDropped returns, so the next DOWN can start a new one.
      this.dragging = false;
      return handled;
   }

   public boolean onTouch(View view, MotionEvent event) {
      boolean handled;
      // Once the game is finished, and for views that are not cards, events pass through
      // unhandled.
      if(view instanceof CardImageView && !this.activity.isGameFinished()) {
         Card card = ((CardImageView)view).getCard();
         // Cards that are neither face up nor in the stock get no events. A view without a card
         // still gets through.
         if(card != null && !card.isFaceUp() && !this.activity.getGame().getStock().contains(card)) {
            handled = false;
         } else {
            // A cancelled gesture only ends the drag. Any other action is consumed.
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
               handled = this.startDrag(view, event);
               break;
            case MotionEvent.ACTION_CANCEL:
               this.dragging = false;
               handled = true;
               break;
            case MotionEvent.ACTION_UP:
               handled = this.endDrag(view, event);
               break;
            case MotionEvent.ACTION_MOVE:
               handled = this.moveDrag(view, event);
               break;
            default:
               handled = true;
               break;
            }
         }
      } else {
         handled = false;
      }

      return handled;
   }
}
