/*
 * Base class for Robolectric tests that launch KlondikeActivity and play it through its own touch
 * listener and dialogs. Before each test, clearSingletons resets static state through reflection
 * so earlier tests cannot leak settings or a game lock. Helpers then advance the paused main
 * looper (idle) after every input, so posted animations and timers run in simulated time. Other
 * helpers read private fields, build board positions directly in the Klondike piles, and sample
 * the centre pixel of drawn views.
 */
package com.CylaRia.card.solitaire;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.CylaRia.card.solitaire.activity.KlondikeActivity;
import com.CylaRia.card.solitaire.game.AdConfig;
import com.CylaRia.card.solitaire.game.GameSettings;
import com.CylaRia.card.solitaire.game.Klondike;
import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.state.GameState;
import com.CylaRia.card.solitaire.util.ConfigCenter;
import com.CylaRia.card.solitaire.util.ScreenMetrics;
import com.CylaRia.card.solitaire.view.CardImageView;
import com.CylaRia.solitaire.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and drives it as a player: taps, drags, dialog buttons.
 * The app keeps singletons in static fields, which outlive one test, so they are cleared first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * Set by launch(); tests use it to pause and resume the activity.
     */
    protected ActivityController<KlondikeActivity> controller;
    protected KlondikeActivity activity;

    @Before
    public void clearSingletons() throws Exception {
        setStatic(GameSettings.class, "instance", null);
        setStatic(AdConfig.class, "instance", null);
        setStatic(ConfigCenter.class, "instance", null);
        // Cleared so that screen measurements are taken again for the new activity.
        setStatic(ScreenMetrics.class, "initialized", false);
        // Without this, a lock left by a test that ended mid-animation would block input in the
        // next test.
        GameState.unlock();
    }

    /**
     * Passes null as the target because the field is static.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Searches the runtime class and then each superclass for the named field, so inherited
     * private fields are found too. The last NoSuchFieldException is rethrown once the chain is
     * exhausted.
     */
    protected static Object get(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /** Launches the app and lets the first layout (and a pending deal) run. */
    protected KlondikeActivity launch() {
        // setup() drives the activity through create, start and resume before returning it.
        controller = Robolectric.buildActivity(KlondikeActivity.class).setup();
        activity = controller.get();
        // Advances the looper by one simulated second so the first layout and any posted deal run
        // before the test inspects the board.
        idle(1000);
        return activity;
    }

    protected static void idle(long millis) {
        // Runs all main-looper tasks due within the given span, moving the simulated clock forward
        // by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Klondike game() {
        return activity.getGame();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // A short idle lets work posted by the click handler run.
        idle(100);
    }

    /** Clicks a view of the dialog that shows last. */
    protected void clickInDialog(int id) {
        latestDialog().findViewById(id).performClick();
        idle(100);
    }

    protected static Dialog latestDialog() {
        // Robolectric's record of the dialog most recently shown.
        return ShadowDialog.getLatestDialog();
    }

    /** Plays New game, then the given choice (R.id.tvRandom, tvWinning or tvReplay), and waits for the deal. */
    protected void newGame(int choice) {
        click(R.id.btn_play);
        clickInDialog(choice);
        // Three simulated seconds cover the deal animation; newGameDealsRandomWinningOrTheSameDeal
        // shows the game is unlocked after this wait.
        idle(3000);
    }

    protected static Card top(ArrayList<Card> pile) {
        // Throws IndexOutOfBoundsException on an empty pile.
        return pile.get(pile.size() - 1);
    }

    /** The pile whose top card fits nowhere (-1 if each fits somewhere). */
    protected int stuckPile() {
        // A top card fits when it is an ace, or when some tableau top is one rank higher and of
        // the other colour. For example, a red 6 fits on a black 7. Checking j == i is harmless,
        // because no card is one rank above itself.
        for (int i = 0; i < 7; i++) {
            Card candidate = top(game().getTableau(i));
            boolean fits = candidate.getRank() == 1;
            for (int j = 0; j < 7; j++) {
                Card onto = top(game().getTableau(j));
                fits |= onto.getRank() == candidate.getRank() + 1 && !onto.isSameColor(candidate);
            }
            if (!fits) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Deals until pile from's top card (not an ace, which a tap sends home) goes on pile to's top
     * card; returns {from, to, stuckPile()}.
     */
    protected int[] dealWithTableauMove() {
        // Gives up after 40 random deals.
        for (int deal = 0; deal < 40; deal++) {
            newGame(R.id.tvRandom);
            for (int from = 1; from < 7; from++) {
                for (int to = 0; to < 7; to++) {
                    Card card = top(game().getTableau(from));
                    Card onto = top(game().getTableau(to));
                    // Also requires some stuck pile, because callers press that pile's top card as
                    // a touch that makes no move.
                    if (card.getRank() > 1 && card.getRank() + 1 == onto.getRank() && !card.isSameColor(onto) && stuckPile() >= 0) {
                        return new int[]{from, to, stuckPile()};
                    }
                }
            }
        }
        throw new AssertionError("no deal with a tableau move");
    }

    /** A tap: down and up on the view, through the app's touch listener; then the move plays. */
    protected void tap(View view) {
        press(view);
        idle(1000);
    }

    /** A tap without waiting for what follows. */
    protected static void press(View view) {
        // Touches 5 pixels inside the view's top-left corner, in the coordinates the listener is
        // given.
        touch(view, MotionEvent.ACTION_DOWN, view.getLeft() + 5, view.getTop() + 5);
        touch(view, MotionEvent.ACTION_UP, view.getLeft() + 5, view.getTop() + 5);
    }

    protected void tap(Card card) {
        tap(activity.getCardView(card));
    }

    /** Drags the view (and the cards on it) so that its top-left corner lands on the given point. */
    protected void drag(View view, int toLeft, int toTop) {
        // The listener keeps the down event's x as the finger's offset in the card and places the
        // card at (x - that offset, y - (down y - top)).
        int x = view.getLeft() + 5;
        int y = view.getTop() + 5;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 8; step++) {
            // Eight move events: x advances by an eighth of toLeft per step using integer
            // division, and y goes linearly from y to toTop + 5. For example, y 105, toTop 500 and
            // step 4 give 302.
            touch(view, MotionEvent.ACTION_MOVE, x + toLeft * step / 8, y + (toTop + 5 - y) * step / 8);
        }
        // The release point matches the last move event.
        touch(view, MotionEvent.ACTION_UP, x + toLeft, toTop + 5);
        idle(1000);
    }

    /** Drags a card onto the view of another card or pile. */
    protected void drag(Card card, View onto) {
        drag(activity.getCardView(card), onto.getLeft(), onto.getTop());
    }

    /** One touch event through the app's touch listener; true when the listener takes it. */
    protected static boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now, with no meta keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Calls the activity's static drag listener directly instead of dispatching through the
        // view tree, so the event needs no hit testing.
        boolean handled = KlondikeActivity.dragListener.onTouch(view, event);
        event.recycle();
        return handled;
    }

    /** The colour at the centre of what the view draws. */
    protected static int pixel(View view) {
        // The view must already be laid out, because createBitmap throws for a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** The colour at the centre of a drawable resource as the app's resources decode it. */
    protected int pixel(String drawableName) {
        int id = activity.getResources().getIdentifier(drawableName, "drawable", activity.getPackageName());
        return pixel(activity.getResources().getDrawable(id, null));
    }

    protected static int pixel(Drawable drawable) {
        // Draws the drawable scaled to 20×20 and samples the centre, so it can be compared with
        // pixel(View) regardless of the image's own size.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 20, 20);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(10, 10);
    }

    /**
     * Lays out a game that is nearly won: each foundation holds its suit from the ace up to the
     * given rank, and the kings (with the queens on them when upTo is 11) lie face up on piles 0
     * to 3; the stock and waste are empty.
     */
    protected void nearlyWon(int upTo) {
        // Edits the game's lists directly, without moves or animations, so the card views are not
        // repositioned by this call.
        Klondike game = game();
        game.getStock().clear();
        game.getWaste().clear();
        for (int i = 0; i < 7; i++) {
            game.getTableau(i).clear();
        }
        for (int suit = 0; suit < 4; suit++) {
            ArrayList<Card> foundation = game.getFoundation(suit);
            foundation.clear();
            for (int rank = 1; rank <= upTo; rank++) {
                foundation.add(faceUp(rank, suit));
            }
            // The king of each suit goes on the pile with the same index, so piles 0 to 3 receive
            // kings and piles 4 to 6 stay empty.
            game.getTableau(suit).add(faceUp(13, suit));
        }
        if (upTo == 11) {
            // a black queen on each red king and a red queen on each black king
            for (int suit = 0; suit < 4; suit++) {
                // Suit 1's queen goes on pile 3, which holds the king of suit 3, and suit 2's
                // queen goes on pile 0.
                game.getTableau((suit + 2) % 4).add(faceUp(12, suit));
            }
        }
    }

    protected static Card faceUp(int rank, int suit) {
        Card card = Klondike.cardAt(rank, suit);
        card.setFaceUp(true);
        return card;
    }

    /**
     * Reads an activity field holding an array of pile views, such as tableauPiles or
     * foundationPiles.
     */
    protected static CardImageView[] piles(KlondikeActivity activity, String field) throws Exception {
        return (CardImageView[]) get(activity, field);
    }
}
