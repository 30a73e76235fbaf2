package com.CylaRia.card.solitaire;

import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.view.CardImageView;
import com.CylaRia.solitaire.R;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MovesTest extends AppTest {

    private static Card top(ArrayList<Card> pile) {
        return pile.get(pile.size() - 1);
    }

    /** Deals until pile from's top card goes on pile to's top card; returns {from, to}. */
    private int[] dealWithTableauMove() {
        for (int deal = 0; deal < 40; deal++) {
            newGame(R.id.tvRandom);
            for (int from = 1; from < 7; from++) {
                for (int to = 0; to < 7; to++) {
                    Card card = top(game().getTableau(from));
                    Card onto = top(game().getTableau(to));
                    if (card.getRank() + 1 == onto.getRank() && !card.isSameColor(onto)) {
                        return new int[]{from, to};
                    }
                }
            }
        }
        throw new AssertionError("no deal with a tableau move");
    }

    @Test
    public void job02_dragAndDrop() throws Exception {
        launch();
        int[] move = dealWithTableauMove();
        Card card = top(game().getTableau(move[0]));
        Card onto = top(game().getTableau(move[1]));
        Card below = game().getTableau(move[0]).get(move[0] - 1);
        int pileLeft = activity.getCardView(onto).getLeft();

        // an illegal drop (onto its own pile's neighbour that does not fit) goes back
        int wrong = -1;
        for (int i = 0; i < 7; i++) {
            Card other = top(game().getTableau(i));
            if (i != move[0] && (other.getRank() != card.getRank() + 1 || other.isSameColor(card))) {
                wrong = i;
            }
        }
        int left = activity.getCardView(card).getLeft();
        int topY = activity.getCardView(card).getTop();
        drag(card, activity.getCardView(top(game().getTableau(wrong))));
        assertEquals(card, top(game().getTableau(move[0])));
        assertEquals(left, activity.getCardView(card).getLeft());
        assertEquals(topY, activity.getCardView(card).getTop());

        drag(card, activity.getCardView(onto));
        assertEquals(card, top(game().getTableau(move[1])));
        assertEquals(pileLeft, activity.getCardView(card).getLeft());
        assertTrue(below.isHighlighted());
        assertEquals(5, game().getScore());
        assertEquals("Score:  5", text(R.id.score_label));
        assertEquals("Moves:  1", text(R.id.move_label));
    }
}
