/*
 * Decides whether to show a rating prompt, and which kind, from counters and flags kept in
 * SharedPreferences. The win count is read once into a field when the object is built and written
 * back on each increment; the launch count and first-launch time are read from prefs on every
 * getPromptType call and updated by recordLaunch. Once markRated or markAdBlocked has stored its
 * flag, getPromptType returns 0.
 */
package org.lanlelin.rating.prompt.data;

import android.content.SharedPreferences;

import java.util.Locale;
import java.util.TimeZone;

public class RatingStore {
	private SharedPreferences prefs;
	private int winCount;

	private static final String KEY_RATED = "key_rated";
	private static final String KEY_WIN_COUNT = "key_win_total_count";

	public RatingStore(SharedPreferences prefs) {
		this.prefs = prefs;
		this.winCount = loadWinCount();
	}

	private int loadWinCount() {
		return this.prefs.getInt(KEY_WIN_COUNT, 0);
	}


    private boolean hasRatedOrBlocked() {
        return prefs.getBoolean(KEY_RATED, false)||prefs.getBoolean("adblk",false);
    }

	private boolean isExcludedRegion() {
		Locale locale = Locale.getDefault();
		String country = locale.getCountry().toLowerCase();
		boolean notUS = !country.equals("us");
		if (notUS) {
			// The raw offset in hours is truncated toward zero, so -5.5 hours becomes -5 and falls
			// outside the range, while -8 hours is inside it.
			int timeZone = TimeZone.getDefault().getRawOffset()/(3600*1000);
			String localLan = Locale.getDefault().getLanguage();
			// Only whole-hour offsets of -6 to -9 count here; with offset -8 and a Portuguese
			// language the result is still false.
			boolean isUS = timeZone < -5 && timeZone > -10;
			boolean isPT = localLan.toLowerCase().indexOf("pt") == 0;
			return isUS && !isPT;
		} else {
			return true;
		}
	}

	private boolean isExcludedLocale() {
		String language = Locale.getDefault().getLanguage();
		// A Chinese language code excludes the locale whatever its region.
		return isExcludedRegion() || language.endsWith("zh");
	}

    // 0: no prompt; 1: prompt at six wins or for excluded locales; 2: prompt otherwise
    public int getPromptType() {
        if (prefs.getBoolean("FLAG_TEN", false) || hasRatedOrBlocked()) {
            return 0;
        }

        // Exactly six wins prompts at once, with no time or launch check.
        if (winCount == 6) {
            return 1;
        } else {
            // If recordLaunch has never run, firstin is 0, so the elapsed time is the full epoch
            // time and the time condition holds.
            long firstLaunchTime = prefs.getLong("firstin", 0);
            int launchCount = prefs.getInt("LAUNCH_CNT", 0);

            // At 15 wins the prompt needs more than 8 hours since first launch and at least 5
            // launches; at 20 or 30 wins it needs more than 1 hour and 3 launches.
            boolean isFifteen = winCount == 15;

            int targetTimeInHours = isFifteen ? 8 : 1;

            // The 1000L makes the product a long before it is compared with the millisecond
            // difference.
            boolean timeCondition =
                    System.currentTimeMillis() - firstLaunchTime > targetTimeInHours * 3600 * 1000L;

            int targetLaunchCount = isFifteen ? 5 : 3;
            boolean launchCountCondition = launchCount >= targetLaunchCount;

            boolean winCountCondition = isFifteen ||winCount == 20 || winCount == 30;

            if (timeCondition && launchCountCondition && winCountCondition) {
                return isExcludedLocale() ? 1 : 2;
            }
        }
        return 0;
    }

	public void markRated() {
		prefs.edit().putBoolean(KEY_RATED, true).apply();
	}
	public void markAdBlocked() {
		prefs.edit().putBoolean("adblk", true).apply();
	}

	public void incrementWinCount() {
		this.winCount++;
		prefs.edit().putInt(KEY_WIN_COUNT, this.winCount).apply();
	}

	public void recordLaunch() {
		SharedPreferences.Editor edit = this.prefs.edit();
		// The first-launch time is written only when none is stored yet, so later launches keep
		// the original timestamp.
		long inMills = this.prefs.getLong("firstin", 0);
		edit.putInt("LAUNCH_CNT", this.prefs.getInt("LAUNCH_CNT", 0) + 1);
		if (inMills == 0) {
			edit.putLong("firstin", System.currentTimeMillis());
		}
		edit.apply();
	}
}
