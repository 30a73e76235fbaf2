package com.CylaRia.card.solitaire.presenter;

import com.CylaRia.card.solitaire.ui.BoardView;

/**
 * Paces dealing and the New Game dialog against interstitials across steps. mark holds the step
 * count minus the limit at the time the limit was set.
 */
class CardMoveTracker {
   private GamePresenter presenter;
   private BoardView boardView;
   private int stepCount = 0;
   private int limit = 0;
   private int mark = -1;
   private boolean dealPending = false;
   private boolean skipNewGameDialog = false;
   private boolean newGameDialogShown = false;

   CardMoveTracker(GamePresenter presenter, BoardView boardView) {
      this.boardView = boardView;
      this.presenter = presenter;
   }

   private void incrementCount() {
      ++this.stepCount;
   }

   /**
    * With a limit above 4 the New Game dialog shows at once and a hold is scheduled. Otherwise it
    * shows only when no interstitial does.
    */
   synchronized void start() {
      if(this.limit <= 4) {
         boolean adShown = this.boardView.tryShowInterstitial();
         if(!adShown) {
            this.boardView.showNewGameDialog();
         }

         this.newGameDialogShown = !adShown;
      } else {
         this.newGameDialogShown = false;
         this.boardView.showNewGameDialog();
         this.presenter.scheduleHold();
      }

   }

   void setLimit(int limit) {
      this.limit = limit;
      // For example, setLimit(3) at 10 steps gives mark 7.
      this.mark = this.stepCount - limit;
   }

   synchronized void onStep() {
      // Every step increments stepCount, so only the first step after setLimit takes the else
      // branch.
      if(this.mark != this.stepCount - this.limit) {
         this.dealPending = this.boardView.tryShowInterstitial();
      } else {
         if(!this.newGameDialogShown) {
            this.incrementCount();
            this.presenter.animateDeal();
            return;
         }

         this.newGameDialogShown = false;
         this.dealPending = this.boardView.tryShowInterstitial();
      }

      this.incrementCount();
      if(!this.dealPending) {
         this.presenter.animateDeal();
      }

   }

   /**
    * A deferred deal runs now. Otherwise the New Game dialog shows, unless an interruption asked to
    * skip it once.
    */
   synchronized void onStepFinished() {
      if(this.dealPending) {
         this.presenter.animateDeal();
         this.dealPending = false;
      } else if(!this.skipNewGameDialog) {
         this.boardView.showNewGameDialog();
      }

      this.skipNewGameDialog = false;
   }

   synchronized void onInterrupted() {
      this.newGameDialogShown = !this.boardView.tryShowInterstitial();
      this.skipNewGameDialog = true;
   }
}
