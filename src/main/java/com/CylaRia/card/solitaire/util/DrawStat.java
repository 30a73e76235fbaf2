/*
 * Per-draw-mode game statistics that can be written into a Parcel and read back. record() updates
 * every field from one won game. The getters derive losses and the average time from the stored
 * counts, and reset() zeroes everything. The Parcel constructor and writeToParcel must read and
 * write the nine ints in exactly the same order, or fields get swapped on the way back.
 */
package com.CylaRia.card.solitaire.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Statistics of one draw mode. Times are in seconds, the game's clock count.
 */
public class DrawStat implements Parcelable {

    public static final Creator<DrawStat> CREATOR = new Creator<DrawStat>() {
        @Override
        public DrawStat createFromParcel(Parcel source) {
            return new DrawStat(source);
        }

        @Override
        public DrawStat[] newArray(int size) {
            return new DrawStat[size];
        }
    };

    private int count;              // games played, won or not
    private int wonCount;
    /**
     * Holds 0 until the first win; record overwrites it unconditionally on that win, so the
     * initial 0 never survives a min comparison. fewestWinMoves works the same way.
     */
    private int shortestWinTime;
    private int longestWinTime;
    /**
     * Sum of all win times, kept only to derive getAverageWinTime.
     */
    private int totalWinTime;
    private int fewestWinMoves;
    private int mostWinMoves;
    /**
     * Total undos summed over every game passed to record.
     */
    private int undoCount;
    private int highScore;

    public DrawStat() {
    }

    public DrawStat(Parcel source) {
        // The read order must match writeToParcel.
        count = source.readInt();
        wonCount = source.readInt();
        shortestWinTime = source.readInt();
        longestWinTime = source.readInt();
        totalWinTime = source.readInt();
        fewestWinMoves = source.readInt();
        mostWinMoves = source.readInt();
        undoCount = source.readInt();
        highScore = source.readInt();
    }

    public void reset() {
        count = 0;
        wonCount = 0;
        shortestWinTime = 0;
        longestWinTime = 0;
        totalWinTime = 0;
        fewestWinMoves = 0;
        mostWinMoves = 0;
        undoCount = 0;
        highScore = 0;
    }

    /**
     * Records one won game. The first win sets the shortest time and the fewest moves.
     */
    public void record(int seconds, int score, int moves, int undos) {
        // Both counters rise together, so within this class count only gets ahead of wonCount
        // through setCount.
        count++;
        wonCount++;
        // Wins of 120 then 90 seconds: the first call sets 120 because wonCount is 1, and the
        // second sets 90 because 90 < 120.
        if (wonCount == 1 || seconds < shortestWinTime) {
            shortestWinTime = seconds;
        }
        // The max starts from the zeroed field, so the first win always sets it.
        longestWinTime = Math.max(longestWinTime, seconds);
        totalWinTime += seconds;
        if (wonCount == 1 || moves < fewestWinMoves) {
            fewestWinMoves = moves;
        }
        mostWinMoves = Math.max(mostWinMoves, moves);
        undoCount += undos;
        highScore = Math.max(highScore, score);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getWonCount() {
        return wonCount;
    }

    /**
     * For example, count 5 and wonCount 3 give 2 losses.
     */
    public int getLostCount() {
        return count - wonCount;
    }

    public int getShortestWinTime() {
        return shortestWinTime;
    }

    public int getLongestWinTime() {
        return longestWinTime;
    }

    public int getAverageWinTime() {
        // Integer division truncates, so 250 seconds over 3 wins gives 83. With no wins it returns
        // 0 instead of dividing by zero.
        return wonCount == 0 ? 0 : totalWinTime / wonCount;
    }

    public int getFewestWinMoves() {
        return fewestWinMoves;
    }

    public int getMostWinMoves() {
        return mostWinMoves;
    }

    public int getUndoCount() {
        return undoCount;
    }

    public int getHighScore() {
        return highScore;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeInt(count);
        dest.writeInt(wonCount);
        dest.writeInt(shortestWinTime);
        dest.writeInt(longestWinTime);
        dest.writeInt(totalWinTime);
        dest.writeInt(fewestWinMoves);
        dest.writeInt(mostWinMoves);
        dest.writeInt(undoCount);
        dest.writeInt(highScore);
    }
}
