/*
 * Checks the settings dialog's switches, the help page and the game sounds. flip() opens the
 * settings dialog once and reuses it while it is showing, so several switches can be flipped
 * before closeSettings() presses OK. Each switch is then checked both in the user_setting
 * preferences and in what the board does. sounds() reads the activity's SoundPool through
 * Robolectric's shadow so that played resources can be checked.
 */
package com.CylaRia.card.solitaire;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.CylaRia.card.solitaire.model.Card;
import com.CylaRia.card.solitaire.view.CardImageView;
import com.CylaRia.solitaire.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    private Dialog settings;

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_setting", 0);
    }

    /** Flips the given switch in the settings (opened if they are not); they stay open. */
    private void flip(int switchId) {
        if (settings == null || !settings.isShowing()) {
            click(R.id.btn_setting);
            settings = latestDialog();
        }
        View toggle = settings.findViewById(switchId);
        // A switch shows its value through its selected state, so the flip is confirmed by that
        // state changing after 100 ms.
        boolean was = toggle.isSelected();
        toggle.performClick();
        idle(100);
        assertEquals(!was, toggle.isSelected());
    }

    private void closeSettings() {
        settings.findViewById(R.id.positiveButton).performClick();
        idle(100);
    }

    private ShadowSoundPool sounds() throws Exception {
        return shadowOf((SoundPool) get(activity, "soundPool"));
    }

    @Test
    public void eightSwitchesArePersistedAndActedOn() throws Exception {
        launch();
        flip(R.id.dialog_victory_animation_switch);
        closeSettings();
        assertFalse(prefs().getBoolean("key_show_victory_animation", true));
        // With the victory animation off, winning leaves cardAnimation null and goes straight to
        // the helpDialog.
        nearlyWon(12);
        for (int suit = 0; suit < 4; suit++) {
            tap(game().getTableau(suit).get(0));
        }
        assertNull(get(activity, "cardAnimation"));
        assertTrue(((Dialog) get(activity, "helpDialog")).isShowing());
        clickInDialog(R.id.tvOk);
        latestDialog().dismiss();
        newGame(R.id.tvRandom);

        int[] move = dealWithTableauMove();
        Card card = top(game().getTableau(move[0]));

        // Auto-move, sound, hints and time are flipped in one visit. Sound is stored as the string
        // "0", and hiding the time also hides the move label.
        flip(R.id.dialog_autoon_switch);
        flip(R.id.dialog_sound_switch);
        flip(R.id.dialog_hint_switch);
        flip(R.id.dialog_time_switch);
        closeSettings();
        assertFalse(prefs().getBoolean("tapmove", true));
        assertEquals("0", prefs().getString("sound_value", "1"));
        assertFalse(prefs().getBoolean("hints", true));
        assertFalse(prefs().getBoolean("timemoves", true));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_label).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.move_label).getVisibility());
        sounds().clearPlayed();
        // With auto-move off, the tap leaves the card on its pile, and with sound off no click
        // plays.
        tap(card);
        assertEquals(card, top(game().getTableau(move[0])));
        assertFalse(sounds().wasResourcePlayed(R.raw.click));
        // After 16 s of idling with hints off, the first flying-card view still holds no card, so
        // no hint has played.
        idle(16000);
        assertTrue(((CardImageView[]) get(activity, "flyingCards"))[0].getCard().isEmpty());

        // The orientation switch acts at once, without closing the dialog: it locks portrait and
        // stores "1".
        flip(R.id.dialog_orient_switch);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("1", prefs().getString("orientation", "0"));
        closeSettings();

        CardImageView stockPile = (CardImageView) get(activity, "stockPile");
        // In right-hand mode the stock is in the right half of the board. After the left-hand
        // switch and a second of layout it moves to the left half, and the option bar runs from
        // undo at index 0 to settings at index 4.
        assertTrue(stockPile.getLeft() > activity.findViewById(R.id.mainBoard).getWidth() / 2);
        flip(R.id.dialog_left_hand_switch);
        closeSettings();
        assertTrue(prefs().getBoolean("key_left_hand", false));
        idle(1000);
        assertTrue(stockPile.getLeft() < activity.findViewById(R.id.mainBoard).getWidth() / 2);
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.opBar);
        assertEquals(R.id.btn_undo, bar.getChildAt(0).getId());
        assertEquals(R.id.btn_setting, bar.getChildAt(4).getId());

        flip(R.id.dialog_draw3_switch);
        assertTrue(prefs().getBoolean("draw3", false));
        // The notice text is the first child two levels above the tvOk button of the dialog that
        // opens.
        TextView notice = (TextView) ((ViewGroup) latestDialog().findViewById(R.id.tvOk).getParent().getParent()).getChildAt(0);
        assertEquals("The new draw mode starts with the next deal.", notice.getText().toString());
        clickInDialog(R.id.tvOk);
        closeSettings();
        // Draw three is stored at once, but the running game keeps draw one until the next deal.
        assertFalse(game().isDrawThree());
        newGame(R.id.tvRandom);
        assertTrue(game().isDrawThree());
    }

    @Test
    public void helpShowsTheRules() {
        launch();
        click(R.id.btn_setting);
        clickInDialog(R.id.rlHelp);
        assertEquals(activity.getString(R.string.game_rules_klondike), ((TextView) latestDialog().findViewById(R.id.text_content)).getText().toString());
        assertTrue(((TextView) latestDialog().findViewById(R.id.text_content)).getText().toString().startsWith("Build the four foundations"));
        clickInDialog(R.id.negativeButton);
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void shuffleAndClickSoundsPlayWhenSoundIsOn() throws Exception {
        launch();
        // The played sounds are cleared before dealWithTableauMove so that the shuffle from that
        // deal is recorded. A tap then plays the click.
        sounds().clearPlayed();
        int[] move = dealWithTableauMove();
        assertTrue(sounds().wasResourcePlayed(R.raw.shuffle));
        tap(top(game().getTableau(move[0])));
        assertTrue(sounds().wasResourcePlayed(R.raw.click));
    }
}
