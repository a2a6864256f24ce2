/*
 * Maps a numeric style, label type, unit and digit to a drawable resource id by building a name
 * and looking it up in the app's own package. Names follow fixed patterns: gauge_bg_<style id>,
 * gauge_needle_<colour>, gauge_<bat|cpu|log>_<colour>, gauge_<celsius|farhen>_<colour> and
 * gauge_<colour>_<digit>. Each style picks its own colour for each part, and several styles share
 * a colour. A style outside 0 to 3 adds nothing to the name, leaving names such as gauge_bg_, and
 * a name with no matching drawable resolves to 0.
 */
package org.alnevio.apps.tempmonitor;

import android.content.Context;
import android.util.Log;

public class Class_Gauge_Style {
	private static final String TAG = "TM Styles";

	private static final String ALLPREFIX = "gauge";
	private static final String STYLEID_SIMPLICITY = "simplicity";
	/**
	 * These style ints are the values the style switches below key on and that Class_Gauge_Bitmap
	 * passes through; a new style needs a case in each of the five lookups.
	 */
	public static final int STYLE_SIMPLICITY = 0;
	private static final String STYLEID_80s_NIGHT = "80s_night";
	public static final int STYLE_80s_NIGHT = 1;
	private static final String STYLEID_RED_EYE = "red_eye";
	public static final int STYLE_RED_EYE = 2;
	private static final String STYLEID_BLUEZ = "bluez";
	public static final int STYLE_BLUEZ = 3;

	private static final String PREFIX_BAT = "bat";
	public static final int LABEL_TYPE_BAT = 1;

	private static final String PREFIX_CPU = "cpu";
	public static final int LABEL_TYPE_CPU = 0;

	private static final String PREFIX_LOG = "log";
	public static final int LABEL_TYPE_LOG = 2;

	private static final String PREFIX_NEEDLE = "needle";

	private static final String PREFIX_BG = "bg";

	public static final int BG_SMALL = 0;
	public static final int BG_LARGE = 1;

	private static String COLOR_WHITE = "white";
	private static String COLOR_RED = "red";
	private static String COLOR_GREEN = "green";
	private static String COLOR_BLUE = "blue";
	private static String COLOR_BLACK = "black";

	private static final String NEEDLE_COLOR_SIMPLICITY = COLOR_RED;
	private static final String NEEDLE_COLOR_80s_NIGHT = COLOR_RED;
	private static final String NEEDLE_COLOR_RED_EYE = COLOR_WHITE;
	private static final String NEEDLE_COLOR_BLUEZ = COLOR_WHITE;

	private static final String LABEL_COLOR_SIMPLICITY = COLOR_BLACK;
	private static final String LABEL_COLOR_80s_NIGHT = COLOR_WHITE;
	private static final String LABEL_COLOR_RED_EYE = COLOR_RED;
	private static final String LABEL_COLOR_BLUEZ = COLOR_WHITE;

	private static final String DIGITS_COLOR_SIMPLICITY = COLOR_BLACK;
	private static final String DIGITS_COLOR_80s_NIGHT = COLOR_WHITE;
	private static final String DIGITS_COLOR_RED_EYE = COLOR_RED;
	private static final String DIGITS_COLOR_BLUEZ = COLOR_WHITE;

	private static final String TEMPTYPE_COLOR_SIMPLICITY = COLOR_BLACK;
	private static final String TEMPTYPE_COLOR_80s_NIGHT = COLOR_WHITE;
	private static final String TEMPTYPE_COLOR_RED_EYE = COLOR_RED;
	private static final String TEMPTYPE_COLOR_BLUEZ = COLOR_WHITE;

	private static final String PREFIX_CELSIUS = "celsius";
	/**
	 * TEMP_TYPE_FAHREN also makes Class_Gauge_Bitmap convert the digits; its name part is the
	 * string farhen as it stands, which the drawable names must match.
	 */
	public static final int TEMP_TYPE_CELSIUS = 0;
	private static final String PREFIX_FAHREN = "farhen";
	public static final int TEMP_TYPE_FAHREN = 1;

	/**
	 * Any digit string longer than one character is replaced by 0. Example: STYLE_80s_NIGHT with
	 * "7" gives gauge_white_7.
	 */
	public static int getDigitResource(Context c, int style, String digit) {
		if (digit.length() > 1) {
			digit = "0";
		}
		String fileName = ALLPREFIX + "_";
		switch (style) {
		case STYLE_SIMPLICITY:
			fileName += DIGITS_COLOR_SIMPLICITY;
			break;
		case STYLE_80s_NIGHT:
			fileName += DIGITS_COLOR_80s_NIGHT;
			break;
		case STYLE_RED_EYE:
			fileName += DIGITS_COLOR_RED_EYE;
			break;
		case STYLE_BLUEZ:
			fileName += DIGITS_COLOR_BLUEZ;
			break;
		}
		fileName += "_" + digit;
		return packageToId(c, fileName);
	}

	public static int getTempTypeResource(Context c, int style, int type) {
		// An unknown type keeps this default and falls back to the Celsius image. Example:
		// STYLE_RED_EYE with TEMP_TYPE_FAHREN gives gauge_farhen_red.
		String tempType = "celsius";
		switch (type) {
		case TEMP_TYPE_CELSIUS:
			tempType = PREFIX_CELSIUS;
			break;
		case TEMP_TYPE_FAHREN:
			tempType = PREFIX_FAHREN;
			break;
		}
		String fileName = ALLPREFIX + "_" + tempType + "_";
		switch (style) {
		case STYLE_SIMPLICITY:
			fileName += TEMPTYPE_COLOR_SIMPLICITY;
			break;
		case STYLE_80s_NIGHT:
			fileName += TEMPTYPE_COLOR_80s_NIGHT;
			break;
		case STYLE_RED_EYE:
			fileName += TEMPTYPE_COLOR_RED_EYE;
			break;
		case STYLE_BLUEZ:
			fileName += TEMPTYPE_COLOR_BLUEZ;
			break;
		}
		return packageToId(c, fileName);
	}

	public static int getBackgroundResource(Context c, int style) {
		String fileName = ALLPREFIX + "_" + PREFIX_BG + "_";
		switch (style) {
		case STYLE_SIMPLICITY:
			fileName += STYLEID_SIMPLICITY;
			break;
		case STYLE_80s_NIGHT:
			fileName += STYLEID_80s_NIGHT;
			break;
		case STYLE_RED_EYE:
			fileName += STYLEID_RED_EYE;
			break;
		case STYLE_BLUEZ:
			fileName += STYLEID_BLUEZ;
			break;
		}
		return packageToId(c, fileName);
	}

	public static int getNeedleResource(Context c, int style) {
		String fileName = ALLPREFIX + "_" + PREFIX_NEEDLE + "_";
		switch (style) {
		case STYLE_SIMPLICITY:
			fileName += NEEDLE_COLOR_SIMPLICITY;
			break;
		case STYLE_80s_NIGHT:
			fileName += NEEDLE_COLOR_80s_NIGHT;
			break;
		case STYLE_RED_EYE:
			fileName += NEEDLE_COLOR_RED_EYE;
			break;
		case STYLE_BLUEZ:
			fileName += NEEDLE_COLOR_BLUEZ;
			break;
		}
		return packageToId(c, fileName);
	}

	public static int getLabelResource(Context c, int style, int datatype) {
		// An unknown datatype keeps cpu. Example: LABEL_TYPE_BAT with STYLE_SIMPLICITY gives
		// gauge_bat_black.
		String type = PREFIX_CPU;
		switch (datatype) {
		case LABEL_TYPE_BAT:
			type = PREFIX_BAT;
			break;
		case LABEL_TYPE_CPU:
			type = PREFIX_CPU;
			break;
		case LABEL_TYPE_LOG:
			type = PREFIX_LOG;
			break;
		}

		String fileName = ALLPREFIX + "_" + type + "_";

		switch (style) {
		case STYLE_SIMPLICITY:
			fileName += LABEL_COLOR_SIMPLICITY;
			break;
		case STYLE_80s_NIGHT:
			fileName += LABEL_COLOR_80s_NIGHT;
			break;
		case STYLE_RED_EYE:
			fileName += LABEL_COLOR_RED_EYE;
			break;
		case STYLE_BLUEZ:
			fileName += LABEL_COLOR_BLUEZ;
			break;
		}
		return packageToId(c, fileName);
	}

	/**
	 * Looks the name up as package:drawable/name. getIdentifier returns 0 when no such resource
	 * exists, and any exception is logged and also yields 0, so callers always receive an int
	 * rather than an error.
	 */
	private static int packageToId(Context c, String fileName) {
		int itemResId = 0;
		try {
			itemResId = c.getResources().getIdentifier(
					c.getPackageName() + ":drawable/" + fileName, null, null);
		} catch (Exception e) {
			Log.e(TAG, "Unable to load resource id for filename: " + fileName);
		}

		return itemResId;
	}

}
