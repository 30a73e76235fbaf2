/*
 * Checks the bundled deal list and proves two of its deals winnable by replaying stored solutions
 * through Klondike's public move methods. The raw resource win_klondike holds one deal per line,
 * each 52 space-separated numbers that must be a permutation of 1..52. A Klondike built with only
 * the first deal is solved in draw one. One built with every deal, switched to draw three and
 * dealt again takes the 2077th deal and is solved in draw three. play fails the test at the first
 * refused move, and solve checks that the game is solved after the last token.
 */
package com.CylaRia.card.solitaire.game;

import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.solitaire.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WinnableDealsTest {

    private static String read(InputStream in) {
        // The \A delimiter makes next() return the whole stream as one token, and an empty stream
        // gives "".
        try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return s.hasNext() ? s.next().trim() : "";
        }
    }

    private static Card top(List<Card> pile) {
        return pile.get(pile.size() - 1);
    }

    /** Plays one solution token through Klondike's public methods, as the player would. */
    private static void play(Klondike g, String move) throws Exception {
        // Tokens: D draws, R recycles, WF sends the waste top to a foundation, W<n> sends the
        // waste top to tableau n, T<i>F sends a tableau top home, T tokens with '>' move the top k
        // cards of pile i onto another pile, and F<s>><m> moves the foundation top of suit s onto
        // pile m.
        boolean ok = true;
        if (move.equals("D")) {
            g.drawCards();
        } else if (move.equals("R")) {
            g.recycleWaste();
        } else if (move.equals("WF")) {
            ok = toFoundation(g, top(g.getWaste()));
        } else if (move.startsWith("W")) {
            ok = g.tryMoveToTableau(new ArrayList<>(Arrays.asList(top(g.getWaste()))),
                    Integer.parseInt(move.substring(1)));
        } else if (move.startsWith("T") && move.endsWith("F")) {
            ok = toFoundation(g, top(g.getTableau(move.charAt(1) - '0')));
        } else if (move.startsWith("T")) {
            List<Card> pile = g.getTableau(move.charAt(1) - '0');
            // The characters from index 3 up to '>' are the count k, and the digits after '>' are
            // the target pile. The run starts k cards from the top and must be exactly k long.
            int k = Integer.parseInt(move.substring(3, move.indexOf('>')));
            ArrayList<Card> seq = g.getSequenceFrom(pile.get(pile.size() - k));
            ok = seq != null && seq.size() == k
                    && g.tryMoveToTableau(seq, Integer.parseInt(move.substring(move.indexOf('>') + 1)));
        } else { // F<s>><m>
            int suit = move.charAt(1) - '0';
            ok = false;
            // Foundations are not tied to suits, so the search looks for the one whose top card
            // has suit s.
            for (int i = 0; i < 4 && !ok; i++) {
                List<Card> f = g.getFoundation(i);
                if (!f.isEmpty() && top(f).getSuit() == suit) {
                    ok = g.tryMoveToTableau(new ArrayList<>(Arrays.asList(top(f))),
                            Integer.parseInt(move.substring(move.indexOf('>') + 1)));
                }
            }
        }
        assertTrue("move refused: " + move, ok);
        // The move methods leave a newly exposed tableau card face down, so every face-down top is
        // turned up here, as a player would, before the next token.
        for (int i = 0; i < 7; i++) {
            List<Card> pile = g.getTableau(i);
            if (!pile.isEmpty() && !top(pile).isFaceUp()) {
                top(pile).setFaceUp(true);
            }
        }
    }

    private static boolean toFoundation(Klondike g, Card card) {
        for (int i = 0; i < 4; i++) {
            // The first foundation that accepts the card gets it, so an ace goes to the lowest
            // empty one.
            if (g.tryMoveToFoundation(card, i)) {
                return true;
            }
        }
        return false;
    }

    private static void solve(Klondike g, String resource) throws Exception {
        String solution = read(WinnableDealsTest.class.getResourceAsStream(resource));
        for (String move : solution.split("\\s+")) {
            play(g, move);
        }
        assertTrue(resource + " does not solve its deal", g.isSolved());
    }

    @Test
    public void winnableDealsAreDealtAndSolvedByTheirSolutions() throws Exception {
        String[] lines = read(RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.raw.win_klondike)).split("\n");
        // The text is trimmed before splitting, so a trailing newline adds no empty deal.
        assertEquals(2176, lines.length);
        int[] identity = new int[52];
        Arrays.setAll(identity, i -> i + 1);
        int[][] seeds = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            seeds[i] = Arrays.stream(lines[i].trim().split(" ")).mapToInt(Integer::parseInt).toArray();
            int[] sorted = seeds[i].clone();
            Arrays.sort(sorted);
            assertArrayEquals("line " + (i + 1) + " is a permutation of 1..52", identity, sorted);
        }

        Klondike drawOne = new Klondike(new int[][]{seeds[0]});
        solve(drawOne, "/solution_line1.txt");

        // Built with every deal so that deal can reach the draw-three rows.
        Klondike drawThree = new Klondike(seeds);
        drawThree.setDrawThree(true);
        drawThree.deal(seeds); // the first draw-three deal is line 2077
        solve(drawThree, "/solution_line2077.txt");
    }
}
