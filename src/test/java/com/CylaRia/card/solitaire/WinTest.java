/*
 * Drives complete wins of the app under Robolectric and checks what follows: the victory
 * animation, the result dialog, the statistics screen and its reset, and the rating prompts chosen
 * by the stored win count. Each test calls launch() first. win() then plays the last four moves
 * and idles briefly, and later steps idle longer so that timed dialogs can appear. winAfter seeds
 * SharedPreferences and clears singletons before launching, so the app reads the stored counts
 * fresh. The default locale and time zone are JVM-wide, so one test's changes to them are undone
 * after every test.
 */
package com.CylaRia.card.solitaire;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.ui.BoardListener;
import com.CylaRia.card.solitaire.view.HelpDialog;
import com.CylaRia.solitaire.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WinTest extends AppTest {
    /**
     * Captured when JUnit builds the instance for a test, before the test body runs, so
     * restoreLocale puts back the values that held before that test.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone timeZone = TimeZone.getDefault();

    /**
     * Runs after every test, including one whose assertions failed, so the French locale set in
     * ratingPromptRateSuggestAndLater cannot leak into later tests.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
    }

    /** Plays the four kings home from nearlyWon(12); the victory animation has just begun. */
    private void win() {
        nearlyWon(12);
        // Piles 0 to 2 go home by tap. The last king is played by press on its view instead, and
        // the 500 ms idle lets the victory animation start.
        for (int suit = 0; suit < 3; suit++) {
            tap(game().getTableau(suit).get(0));
        }
        press(activity.getCardView(game().getTableau(3).get(0)));
        idle(500);
    }

    /**
     * A view of another type fails with ClassCastException; a missing id fails with
     * NullPointerException.
     */
    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Column 1 of the given row is the value column. Row numbers start at 0.
     */
    private static String cell(Dialog dialog, int table, int row) {
        TableRow tableRow = (TableRow) ((TableLayout) dialog.findViewById(table)).getChildAt(row);
        return ((TextView) tableRow.getChildAt(1)).getText().toString();
    }

    @Test
    public void winRecordsStatsPlaysVictoryAndShowsResult() throws Exception {
        launch();
        win();
        assertTrue(game().isGameWon());
        int score = game().getScore();
        // Uses the same format the dialog uses: minutes, then seconds padded to two digits, so 65
        // seconds reads "1:05".
        String time = String.format("%d:%02d", game().getSeconds() / 60, game().getSeconds() % 60);
        // the victory animation flies every foundation card off the board
        AnimatorSet victory = (AnimatorSet) get(get(activity, "cardAnimation"), "set");
        // Every child animator must be an ObjectAnimator. Comparing sets ignores order and
        // duplicate targets.
        Set<Object> flown = new HashSet<>();
        for (Animator card : victory.getChildAnimations()) {
            flown.add(((ObjectAnimator) card).getTarget());
        }
        Set<Object> foundations = new HashSet<>();
        for (int suit = 0; suit < 4; suit++) {
            for (Card card : game().getFoundation(suit)) {
                foundations.add(activity.getCardView(card));
            }
        }
        // The sets are equal only if every foundation card view is animated and no other view is.
        assertEquals(foundations, flown);
        // Six seconds of idle lets the animation end and the result dialog appear.
        idle(6000);
        Dialog result = helpDialog();
        assertNotNull(result);
        // Four moves: the three taps and the press in win().
        assertEquals("Moves:  4", dialogText(result, R.id.tvMoves));
        assertEquals("Score:  " + score, dialogText(result, R.id.tvScore));
        assertEquals("Time:  " + time, dialogText(result, R.id.tvTime));
        assertEquals("Best score:  " + score, dialogText(result, R.id.tvBest));
        // After the animation, the first foundation card is back at a vertical offset of 0.
        assertEquals(0, activity.getCardView(game().getFoundation(0).get(0)).getTranslationY(), 0);

        // Confirming the result leads, after a 1 s idle, to another dialog, the one holding
        // tvRandom.
        result.findViewById(R.id.tvOk).performClick();
        idle(1000);
        assertTrue(latestDialog().isShowing());
        assertNotNull(latestDialog().findViewById(R.id.tvRandom));
    }

    @Test
    public void resultDialogShowsTheTimeAsMinutesAndTwoDigitSeconds() {
        launch();
        // Built directly with no game played. The test shows the third argument, 125, coming out
        // as 2:05 (125 / 60 = 2, 125 % 60 = 5), and the fourth, 50, shown as the best score.
        Dialog result = HelpDialog.create(activity, new BoardListener(9, 40, 125, 50), null);
        assertEquals("Time:  2:05", dialogText(result, R.id.tvTime));
        assertEquals("Best score:  50", dialogText(result, R.id.tvBest));
    }

    private Dialog helpDialog() throws Exception {
        // The activity keeps the result dialog in its helpDialog field, which is read here by
        // name.
        return (Dialog) get(activity, "helpDialog");
    }

    @Test
    public void statisticsShowTheDrawModeAndResetAfterAsking() throws Exception {
        launch();
        win();
        int score = game().getScore();
        int moves = game().getMoveCount();
        String time = String.format("%d:%02d", game().getSeconds() / 60, game().getSeconds() % 60);
        idle(6000);
        // Closes the result and the dialog that follows it, then opens statistics from the
        // settings screen.
        helpDialog().findViewById(R.id.tvOk).performClick();
        latestDialog().dismiss();
        click(R.id.btn_setting);
        clickInDialog(R.id.rlStat);
        Dialog stats = latestDialog();
        // Expected value column of the nine draw-one rows after this one win: a count with its
        // percentage, a zero, three cells equal to the game time, two equal to the move count, a
        // zero, and the score.
        String[] draw1 = {"1(100%)", "0", time, time, time, "" + moves, "" + moves, "0", "" + score};
        for (int row = 0; row < 9; row++) {
            assertEquals(draw1[row], cell(stats, R.id.draw1table, row));
            // The draw-three table has no games, so its first row reads "0(0%)" and every other
            // row is zero. Time cells of "0:00" are turned into "0" so that one expected value
            // serves every row.
            assertEquals(row == 0 ? "0(0%)" : "0", cell(stats, R.id.draw3table, row).replace("0:00", "0"));
        }

        // positiveButton only asks for confirmation. tvYes clears the statistics, after which the
        // reopened table shows no wins and a score of 0.
        stats.findViewById(R.id.positiveButton).performClick();
        idle(100);
        assertEquals("Clear all statistics?", dialogText(latestDialog(), R.id.tvNoticeMsg));
        clickInDialog(R.id.tvYes);
        click(R.id.btn_setting);
        clickInDialog(R.id.rlStat);
        assertEquals("0(0%)", cell(latestDialog(), R.id.draw1table, 0));
        assertEquals("0", cell(latestDialog(), R.id.draw1table, 8));
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. This is the same store name the settings tests use.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_setting", 0);
    }

    private Intent startedActivity() {
        // Returns and removes the next activity start Robolectric recorded, or null if there was
        // none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the app with the given number of earlier wins, wins once more and waits for the next step. */
    private void winAfter(int wins) throws Exception {
        // Written with commit so the values are stored before clearSingletons and launch make the
        // app read them again. key_rated is reset so that every call may prompt.
        prefs().edit().putInt("key_win_total_count", wins).putBoolean("key_rated", false).commit();
        clearSingletons();
        launch();
        win();
        idle(6000);
    }

    @Test
    public void ratingPromptRateSuggestAndLater() throws Exception {
        // six wins: the suggest dialog; Suggest writes to support
        winAfter(5);
        assertNotNull(latestDialog().findViewById(R.id.tvSuggest));
        clickInDialog(R.id.tvSuggest);
        Intent mail = startedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@solitaire.example", mail.getDataString());
        // Suggest also marks the app as rated.
        assertTrue(prefs().getBoolean("key_rated", false));

        // six wins again, Later: the result dialog
        winAfter(5);
        // Later closes the prompt and leaves the result dialog showing.
        clickInDialog(R.id.tvNextTime);
        assertTrue(helpDialog().isShowing());

        // twenty wins outside the US after an hour and three launches: the remind dialog; Rate
        Locale.setDefault(Locale.FRANCE);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        // firstin is stored as 1 before the relaunch. The prompt shown afterwards has no
        // tvSuggest.
        prefs().edit().putLong("firstin", 1).commit();
        winAfter(19);
        assertNull(latestDialog().findViewById(R.id.tvSuggest));
        clickInDialog(R.id.tvAmazing);
        Intent store = startedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.CylaRia.solitaire", store.getDataString());
        // Choosing tvAmazing also sets adblk.
        assertTrue(prefs().getBoolean("adblk", false));
    }
}
