package com.CylaRia.card.solitaire.presenter;

import com.CylaRia.card.solitaire.ui.BoardView;

/**
 * Paces dealing and the timer across steps. mark holds the move count minus the limit at the time
 * the limit was set.
 */
class CardMoveTracker {
   private GamePresenter presenter;
   private BoardView boardView;
   private int moveCount = 0;
   private int limit = 0;
   private int mark = -1;
   private boolean dealPending = false;
   private boolean skipTimer = false;
   private boolean timerStarted = false;

   CardMoveTracker(GamePresenter presenter, BoardView boardView) {
      this.boardView = boardView;
      this.presenter = presenter;
   }

   private void incrementCount() {
      ++this.moveCount;
   }

   /**
    * With a limit above 4 the timer starts at once and a replay is scheduled. Otherwise the timer
    * starts only when nothing can be undone.
    */
   synchronized void start() {
      BoardView view = this.boardView;
      if(this.limit <= 4) {
         boolean canUndo = view.canUndo();
         if(!canUndo) {
            this.boardView.startTimer();
         }

         this.timerStarted = !canUndo;
      } else {
         this.timerStarted = false;
         this.boardView.startTimer();
         this.presenter.scheduleHold();
      }

   }

   void setLimit(int limit) {
      this.limit = limit;
      // For example, setLimit(3) at 10 moves gives mark 7.
      this.mark = this.moveCount - limit;
   }

   synchronized void onStep() {
      // Every step increments moveCount, so only the first step after setLimit takes the else
      // branch.
      if(this.mark != this.moveCount - this.limit) {
         this.dealPending = this.boardView.canUndo();
      } else {
         if(!this.timerStarted) {
            this.incrementCount();
            this.presenter.animateDeal();
            return;
         }

         this.timerStarted = false;
         this.dealPending = this.boardView.canUndo();
      }

      this.incrementCount();
      if(!this.dealPending) {
         this.presenter.animateDeal();
      }

   }

   /**
    * A deferred deal runs now. Otherwise the timer restarts, unless an interruption asked to skip
    * it once.
    */
   synchronized void onStepFinished() {
      if(this.dealPending) {
         this.presenter.animateDeal();
         this.dealPending = false;
      } else if(!this.skipTimer) {
         this.boardView.startTimer();
      }

      this.skipTimer = false;
   }

   synchronized void onInterrupted() {
      this.timerStarted = !this.boardView.canUndo();
      this.skipTimer = true;
   }
}
