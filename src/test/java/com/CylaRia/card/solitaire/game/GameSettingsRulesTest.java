/*
 * Checks that GameSettings gives its defaults from an empty "user_setting" store, and that each
 * setter writes a value a fresh instance reads back. GameSettings is a singleton, so load clears
 * its private static instance field by reflection before every getInstance call. Without that
 * reset, the cached object would be returned and nothing would be reread. setUp first empties the
 * store with commit, so each test starts from the defaults.
 */
package com.CylaRia.card.solitaire.game;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameSettingsRulesTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_setting", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    /** A fresh singleton that reads the stored settings again. */
    private GameSettings load(boolean defaultClassic) throws Exception {
        // Setting a static field by reflection takes null as the target. This line breaks if the
        // field is renamed.
        Field instance = GameSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return GameSettings.getInstance(prefs, defaultClassic);
    }

    @Test
    public void firstLoadGivesTheDefaults() throws Exception {
        GameSettings s = load(true);
        assertTrue(s.isTapMove());
        assertTrue(s.isHints());
        assertTrue(s.isTimeMoves());
        assertTrue(s.isSoundOn());
        assertFalse(s.isDraw3());
        assertTrue(s.isShowVictoryAnimation());
        assertFalse(s.isLeftHand());
        assertEquals("0", s.getOrientation());
        assertEquals("cardback40", s.getCardBack());
        assertEquals("bg0", s.getBackground());
        assertEquals(1, s.getNewCardFile());
        // With nothing stored, isClassicMode returns the flag passed to getInstance: true here,
        // false from load(false).
        assertTrue("classic follows the flag until saved", s.isClassicMode());
        assertFalse(load(false).isClassicMode());
    }

    @Test
    public void settersPersistForTheNextLoad() throws Exception {
        GameSettings s = load(true);
        s.setTapMove(false);
        s.setHints(false);
        s.setTimeMoves(false);
        s.setSoundOn(false);
        s.setDraw3(true);
        s.setShowVictoryAnimation(false);
        s.setLeftHand(true);
        s.setOrientation("2");
        s.setCardBack("cardback42");
        s.setBackground("bg2");
        s.setNewCardFile(3);
        s.setClassicMode(false);

        // The second load rereads the store, so these asserts pass only if every setter saved its
        // value.
        s = load(true);
        assertFalse(s.isTapMove());
        assertFalse(s.isHints());
        assertFalse(s.isTimeMoves());
        assertFalse(s.isSoundOn());
        assertTrue(s.isDraw3());
        assertFalse(s.isShowVictoryAnimation());
        assertTrue(s.isLeftHand());
        assertEquals("2", s.getOrientation());
        assertEquals("cardback42", s.getCardBack());
        assertEquals("bg2", s.getBackground());
        assertEquals(3, s.getNewCardFile());
        assertFalse(s.isClassicMode());
    }
}
