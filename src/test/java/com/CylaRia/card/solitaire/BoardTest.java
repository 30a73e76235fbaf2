/*
 * Launch test that checks the first screen. It reads the status labels and the five option-bar
 * buttons in order, and the dealt tableau shape and stock size. It checks that pile views line up
 * with their cards, and it compares centre pixels of the stock card back and board background
 * against the drawables they are expected to show.
 */
package com.CylaRia.card.solitaire;

import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.TextView;

import com.CylaRia.card.solitaire.game.Klondike;
import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.view.CardImageView;
import com.CylaRia.solitaire.R;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class BoardTest extends AppTest {

    @Test
    public void startShowsStatusOptionBarAndDealtBoard() throws Exception {
        launch();
        // An extra three seconds so the opening deal animation has finished before card positions
        // are compared.
        idle(3000);
        assertNotNull(App.getAppContext());
        assertEquals("Score:  0", text(R.id.score_label));
        assertEquals("Moves:  0", text(R.id.move_label));
        // Only the prefix is checked, since a few seconds may already have been counted.
        assertTrue(text(R.id.time_label).startsWith("Time:  0:0"));
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.opBar);
        String[] labels = {"Settings", "Themes", "Play", "Hint", "Undo"};
        for (int i = 0; i < 5; i++) {
            assertEquals(labels[i], ((TextView) bar.getChildAt(i)).getText().toString());
        }
        Klondike game = game();
        CardImageView[] tableau = piles(activity, "tableauPiles");
        for (int i = 0; i < 7; i++) {
            ArrayList<Card> pile = game.getTableau(i);
            // Pile i holds i + 1 cards, and its last card, at index i, is face up.
            assertEquals(i + 1, pile.size());
            assertTrue(pile.get(i).isFaceUp());
            // The bottom card of each pile sits at the pile view's left edge once the deal has
            // landed.
            assertEquals(tableau[i].getLeft(), activity.getCardView(pile.get(0)).getLeft());
        }
        // 52 cards minus the 1 + 2 + … + 7 = 28 dealt to the tableau leaves 24.
        assertEquals(24, game.getStock().size());
        assertEquals(4, piles(activity, "foundationPiles").length);
        // Compares centre pixels instead of drawable objects, since the view draws its own decoded
        // copy of the image.
        assertEquals(pixel("cardback40"), pixel(activity.getCardView(game.getStock().get(0))));
        assertEquals(pixel("bg0"), pixel(activity.findViewById(R.id.mainBoard).getBackground()));
    }
}
