/*
 * Immutable record of one finished game's moves, score, elapsed seconds and best score;
 * HelpDialog.create reads each getter once to fill its four result labels.
 */
package com.CylaRia.card.solitaire.ui;

/**
 * The result of a finished game, shown by the result dialog.
 */
public class BoardListener {
    private final int moves;
    private final int score;
    /**
     * Elapsed seconds of the game, which HelpDialog.formatTime turns into minutes and two-digit
     * seconds.
     */
    private final int seconds;
    private final int bestScore;

    public BoardListener(int moves, int score, int seconds, int bestScore) {
        this.moves = moves;
        this.score = score;
        this.seconds = seconds;
        this.bestScore = bestScore;
    }

    public int getMoves() {
        return moves;
    }

    public int getScore() {
        return score;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getBestScore() {
        return bestScore;
    }
}
