/*
 * Checks when RatingStore asks for a rating and which prompt type it picks, by writing its
 * preference keys directly and reading getPromptType. The type depends on locale and time zone, so
 * each case pins both, and the JVM defaults are restored afterwards. Win counts 6, 15, 20 and 30
 * prompt under their own hour and launch thresholds, while neighbours such as 5, 7 and 21 do not.
 * Any one of three flags blocks every prompt.
 */
package org.lanlelin.rating.prompt.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RatingStoreRulesTest {

    private static final long HOUR = 3600 * 1000L;

    private SharedPreferences prefs;
    private Locale locale;
    private TimeZone timeZone;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        timeZone = TimeZone.getDefault();
        setLocale(Locale.US, "America/New_York");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_setting", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
    }

    private static void setLocale(Locale l, String zone) {
        Locale.setDefault(l);
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
    }

    /** The prompt type for this many wins, hours since the first launch and launches. */
    private int prompt(int wins, double hours, int launches) {
        // firstin is set that many hours before now, so 8.1 hours puts it 29,160,000 ms back. The
        // clock keeps running, so the cases stay a tenth of an hour from each threshold.
        prefs.edit().putInt("key_win_total_count", wins)
                .putLong("firstin", System.currentTimeMillis() - (long) (hours * HOUR))
                .putInt("LAUNCH_CNT", launches).commit();
        return new RatingStore(prefs).getPromptType();
    }

    @Test
    public void ratedAdBlockedOrFlagTenNeverPrompt() {
        assertEquals(1, prompt(6, 100, 10));
        for (String flag : new String[]{"key_rated", "adblk", "FLAG_TEN"}) {
            // The preferences are cleared first so only one flag is set at a time. Any one of them
            // gives 0 at both 6 and 20 wins.
            prefs.edit().clear().putBoolean(flag, true).commit();
            assertEquals(flag, 0, prompt(6, 100, 10));
            assertEquals(flag, 0, prompt(20, 100, 10));
        }
    }

    @Test
    public void sixWinsPromptWhateverTimeLaunchesOrLocale() {
        setLocale(Locale.FRANCE, "Europe/Paris");
        assertEquals(1, prompt(6, 0, 0));
        assertEquals(0, prompt(5, 100, 10));
        assertEquals(0, prompt(7, 100, 10));
    }

    @Test
    public void fifteenWinsNeedEightHoursAndFiveLaunches() {
        // Fifteen wins need more than 8 hours and at least 5 launches; 7.9 hours fails even with
        // 10 launches.
        assertEquals(1, prompt(15, 8.1, 5));
        assertEquals(0, prompt(15, 7.9, 10));
        assertEquals(0, prompt(15, 100, 4));
    }

    @Test
    public void twentyAndThirtyWinsNeedOneHourAndThreeLaunches() {
        assertEquals(1, prompt(20, 1.1, 3));
        assertEquals(1, prompt(30, 1.1, 3));
        assertEquals(0, prompt(20, 0.9, 10));
        assertEquals(0, prompt(30, 100, 2));
        assertEquals("other counts never prompt", 0, prompt(21, 100, 10));
    }

    @Test
    public void promptTypeDependsOnCountryLanguageAndTimeZone() {
        // The US gives type 1, as do Canada in an American zone and China. France gives type 2,
        // and so does Portuguese even in an American zone.
        assertEquals("US", 1, prompt(20, 2, 3));
        setLocale(Locale.FRANCE, "Europe/Paris");
        assertEquals(2, prompt(20, 2, 3));
        setLocale(Locale.CANADA, "America/Los_Angeles");
        assertEquals("American time zone", 1, prompt(20, 2, 3));
        setLocale(new Locale("pt", "BR"), "America/Los_Angeles");
        assertEquals("Portuguese in an American zone", 2, prompt(20, 2, 3));
        setLocale(Locale.CHINA, "Asia/Shanghai");
        assertEquals("Chinese", 1, prompt(20, 2, 3));
    }

    @Test
    public void launchesAreCountedFromTheFirstLaunchTimeAndWinsPersist() {
        RatingStore store = new RatingStore(prefs);
        long before = System.currentTimeMillis();
        store.recordLaunch();
        long first = prefs.getLong("firstin", 0);
        assertTrue(first >= before);
        // Moving firstin back 5 ms lets the test see that later launches keep it rather than
        // rewrite it with the current time.
        prefs.edit().putLong("firstin", first - 5).commit();
        store.recordLaunch();
        store.recordLaunch();
        assertEquals(3, prefs.getInt("LAUNCH_CNT", 0));
        assertEquals("the first time is kept", first - 5, prefs.getLong("firstin", 0));

        for (int i = 0; i < 6; i++) {
            store.incrementWinCount();
        }
        assertEquals(6, prefs.getInt("key_win_total_count", 0));
        // Six increments meet the six-win rule, so a fresh RatingStore over the same preferences
        // prompts.
        assertEquals(1, new RatingStore(prefs).getPromptType());
    }
}
