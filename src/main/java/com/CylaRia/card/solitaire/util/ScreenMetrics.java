/*
 * Holds display metrics in static fields, which init fills in on first use from any getter that
 * takes a Context; later calls reuse the stored values until init runs again, even if the display
 * changes. It also holds a publisher selection, an orientation override, and background and
 * card-back resource names, seven entries each.
 */
package com.CylaRia.card.solitaire.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenMetrics {
	public enum Publisher {
		original,
		zbnetwork,
		lelenetwork,
		tigerllc,
		wolfllc,
		eagleinc,
		amber_moore
	}
	
	public static Publisher publisher = Publisher.original;

	// screen information and handling
	static boolean initialized = false;
	/**
	 * Pixel sizes as of the last init, so they follow the orientation at that moment.
	 */
	private static int screenWidth = 0, screenHeight = 0;
	private static float density, scaledDensity;
	private static boolean isTablet = false;
	/**
	 * -1 means no override; the value is only stored and returned here.
	 */
	private static int orientationOverride = -1;

	// for background
	public static String[]
	bgNames = {"bg0", "bg0", "bg0", "bg0", "bg0", "bg0", "bg0"},
	cardBackNames = {"cardback40", "cardback40", "cardback40", "cardback40", "cardback40", "cardback40",
		"cardback40"};

	public static int dpToPx(Context context, int dp) {
		if (!initialized) {
			init(context);
		}

		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// plus 0.5 gives 5.
		return (int) (dp * density + 0.5);
	}

	public static int getOrientationOverride() {
		return orientationOverride;
	}

	public static void setOrientationOverride(int orientation) {
		orientationOverride = orientation;
	}

	public static void init(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
		.getDefaultDisplay()
		.getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;
		scaledDensity = dm.scaledDensity;

		// check if tablet
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout &
		                   Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout &
		                  Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		isTablet = xlarge || large;



		// Set last, so the getters see the flag only after every field has been filled.
		initialized = true;
	}

	public static boolean isTabletLayout(Context context) {
		if (!initialized) {
			init(context);
		}

		return isTablet;
	}

	public static int getScreenHeight(Context context) {
		if (!initialized)
			init(context);

		return screenHeight;
	}
}
