/*
 * Process-wide flag stored in one static int: 0 means locked, 1 paused and 2 unlocked, which is
 * also the start value. isLocked checks only for 0, so a paused state counts as not locked.
 */
package com.CylaRia.card.solitaire.state;

public class GameState {
   private static int state = 2;

   public static void lock() {
      state = 0;
   }

   public static void unlock() {
      state = 2;
   }

   public static boolean isLocked() {
      return state == 0;
   }

   public static void setPaused() {
      state = 1;
   }
}
