/*
 * Reports whether the app context's current configuration is portrait; landscape and undefined
 * both return false.
 */
package com.CylaRia.card.solitaire.util;

import android.content.res.Configuration;

import com.CylaRia.card.solitaire.App;

public class OrientationUtil {
	public static boolean isPortrait() {
		return App.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
