/*
 * Renders a complete temperature gauge into a new ARGB bitmap. A style background is scaled to fit
 * the canvas and centred, and each later layer (label, unit sign, digits, needle) is placed from
 * that background's top edge. Each layer's offset is multiplied first by screen density, then by
 * the background's scale factor. Drawable ids come from Class_Gauge_Style for the chosen style,
 * label type and unit, and the needle angle is a linear map of the temperature clamped to this
 * instance's range.
 */
package org.alnevio.apps.tempmonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;

public class Class_Gauge_Bitmap {
	@SuppressWarnings("unused")
	private final String TAG = "TM Gauge View";
	public static final int GAUGE_MIN_CANV_W = 240;
	public static final int GAUGE_MIN_CANV_H = 240;
	/**
	 * The needle sweeps from -120 to +120 degrees, a 240-degree arc, as the temperature moves from
	 * the minimum to the maximum.
	 */
	private static final float NEEDLE_0_ANGLE = -120F;
	private static final float NEEDLE_FULL_ANGLE = 120F;
	private static final float NEEDLE_MAX_TEMP_C_DEFAULT = 70F;
	private static final float NEEDLE_MIN_TEMP_C_DEFAULT = 10F;

	public static final float NEEDLE_MIN_TEMP_C_BAT_DEFAULT = 10F;
	public static final float NEEDLE_MAX_TEMP_C_BAT_DEFAULT = 55F;

	/**
	 * Layout offsets start in unscaled units and are measured from the background's top edge, or
	 * horizontally for the two DIGIT_BOX fields; scaleValues multiplies them by display density,
	 * and each draw method multiplies them again by the background's scale factor.
	 */
	private float NEEDLE_Y_OFFSET = 16.666666F;
	private float EXTRA_SM_OFFSET = 16.666666F;

	// The Y Index of the point that you always want the image to Fix
	// No matter what dimensions you use, start calculating from this point. Always...
	private float NEEDLE_Y_DEF_FIX_POINT = 81.333336F;
	// The Default Height of the needle image, used to determine the actual Fix Point in pixels
	private float NEEDLE_DEF_HEIGHT = 103.333336F;

	private float LABEL_DEF_OFFSET = 86.666664F;

	private float TEMPTYPE_DEF_OFFSET = 232.66667F;
	private float DIGIT_DEF_OFFSET = 260.66666F;
	private float DIGIT_BOX_OFFSET = 35.333332F;
	private float DIGIT_BOX_SHIFT = 1.3333334F;
	private float NEEDLE_MAX_TEMP_C;
	private float NEEDLE_MIN_TEMP_C;
	private float densityScale;
	private Context c;

	public Class_Gauge_Bitmap(Context c) {
		this.c = c;
		this.NEEDLE_MAX_TEMP_C = NEEDLE_MAX_TEMP_C_DEFAULT;
		this.NEEDLE_MIN_TEMP_C = NEEDLE_MIN_TEMP_C_DEFAULT;

		scaleValues(c);

	}

	public Class_Gauge_Bitmap(Context c, float minTemp, float maxTemp) {
		this.c = c;
		this.NEEDLE_MAX_TEMP_C = maxTemp;
		this.NEEDLE_MIN_TEMP_C = minTemp;

		scaleValues(c);
	}

	/**
	 * Multiplies the fields in place, so it must run only once per instance; a second call would
	 * scale them twice. At density 2.0, NEEDLE_Y_OFFSET becomes 16.666666 * 2 = 33.33. The fix
	 * point and default needle height scale together, so their ratio in drawNeedle is unchanged.
	 */
	private void scaleValues(Context c) {
		DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
		float scale = displayMetrics.density;
		this.NEEDLE_Y_OFFSET *= scale;
		this.NEEDLE_Y_DEF_FIX_POINT *= scale;
		this.NEEDLE_DEF_HEIGHT *= scale;
		this.EXTRA_SM_OFFSET *= scale;
		this.LABEL_DEF_OFFSET *= scale;
		this.TEMPTYPE_DEF_OFFSET *= scale;
		this.DIGIT_BOX_OFFSET *= scale;
		this.DIGIT_BOX_SHIFT *= scale;
		this.DIGIT_DEF_OFFSET *= scale;
		this.densityScale = scale;
	}

	public Bitmap getBitmap(int width, int height, float temp, int styleID,
			int labelType, int tempType) {
		// Rounds to the nearest whole degree, e.g. 36.6 becomes 37, so the needle and the digits
		// show the same value.
		float celsius = Math.round(temp);

		if (width < GAUGE_MIN_CANV_W) {
			width = GAUGE_MIN_CANV_W;
		}
		if (height < GAUGE_MIN_CANV_H) {
			height = GAUGE_MIN_CANV_H;
		}
		Bitmap canvasBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);
		drawGaugeOntoCanvas(c, canvas, styleID, celsius, tempType, labelType);

		return canvasBitmap;
	}

	private void drawGaugeOntoCanvas(Context c, Canvas canvas, int style,
			float temp, int tempType, int labelType) {

		float cW = canvas.getWidth(), cH = canvas.getHeight();
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);

		// The background goes first because its vertical offset and scale factor position every
		// other layer; its horizontal offset is not needed, since the other layers centre
		// themselves on the canvas width.
		float[] offsets = drawBackground(c, canvas, paint, style, cW, cH);
		float yOffset = offsets[1], scaleFactor = offsets[2];

		drawLabel(c, canvas, paint, cW, yOffset, style, labelType, scaleFactor);
		drawTempType(c, canvas, paint, cW, yOffset, style, tempType,
				scaleFactor);
		drawDigits(c, canvas, paint, cW, yOffset, style, tempType, scaleFactor,
				temp);
		drawNeedle(c, canvas, paint, cW, yOffset, style, labelType,
				scaleFactor, temp);
	}

	private float[] drawBackground(Context c, Canvas canvas, Paint paint,
			int style, float cW, float cH) {
		Bitmap gBackground = BitmapFactory.decodeResource(c.getResources(),
				Class_Gauge_Style.getBackgroundResource(c, style));
		gBackground.setDensity(canvas.getDensity());
		float bgW = gBackground.getWidth(), bgH = gBackground.getHeight();

		// Actual Scale and Offsets
		float scaleFactor = scaleFactor(cW, cH, bgW, bgH);

		float bgScaledW = bgW * scaleFactor, bgScaledH = bgH * scaleFactor;

		// getWidth() and getHeight() are ints, so halving them truncates (a 241-pixel canvas gives
		// 120) before the float subtraction.
		float xOffset = canvas.getWidth() / 2 - bgScaledW / 2, yOffset = canvas
				.getHeight()
				/ 2 - bgScaledH / 2;

		Matrix bMtr = new Matrix();
		bMtr.postScale(scaleFactor, scaleFactor);
		bMtr.postTranslate(xOffset, yOffset);
		canvas.drawBitmap(gBackground, bMtr, paint);
		return new float[] { xOffset, yOffset, scaleFactor };
	}

	/**
	 * Fits the background along the canvas's width when the canvas is taller than wide, and along
	 * its height otherwise, including a square canvas. Example: a 240 x 300 canvas with a 480 x
	 * 480 background is portrait, so the factor is 240 / 480 = 0.5, and the 240 x 240 result gets
	 * yOffset 150 - 120 = 30.
	 */
	private float scaleFactor(float cW, float cH, float bgW, float bgH) {
		boolean isPortrait = false;
		if (cW < cH) {
			isPortrait = true;
		}
		float scaleFactor;
		if (isPortrait) {
			scaleFactor = cW / bgW;
		} else {
			scaleFactor = cH / bgH;
		}
		return scaleFactor;
	}

	private void drawTempType(Context c, Canvas canvas, Paint paint, float cW,
			float yOffset, int style, int tempType, float scaleFactor) {
		Bitmap gTempType = BitmapFactory.decodeResource(c.getResources(),
				Class_Gauge_Style.getTempTypeResource(c, style, tempType));
		// Centred horizontally using the scaled width rounded to whole pixels; its top sits
		// TEMPTYPE_DEF_OFFSET, scaled, below the background's top.
		float tScaledW = Math.round(gTempType.getWidth() * scaleFactor);
		float txOffset = cW / 2 - tScaledW / 2;
		float tyOffset = yOffset + TEMPTYPE_DEF_OFFSET * scaleFactor;

		Matrix lMtr = new Matrix();
		lMtr.postScale(scaleFactor, scaleFactor);
		lMtr.postTranslate(txOffset, tyOffset);
		canvas.drawBitmap(gTempType, lMtr, paint);
		gTempType.recycle();
	}

	private void drawLabel(Context c, Canvas canvas, Paint paint, float cW,
			float yOffset, int style, int labelType, float scaleFactor) {
		Bitmap gLabel = BitmapFactory.decodeResource(c.getResources(),
				Class_Gauge_Style.getLabelResource(c, style, labelType));
		float lScaledW = Math.round(gLabel.getWidth() * scaleFactor);
		float lxOffset = cW / 2 - lScaledW / 2;
		float lyOffset = yOffset + LABEL_DEF_OFFSET * scaleFactor;

		Matrix lMtr = new Matrix();
		lMtr.postScale(scaleFactor, scaleFactor);
		lMtr.postTranslate(lxOffset, lyOffset);
		canvas.drawBitmap(gLabel, lMtr, paint);
		gLabel.recycle();
	}

	/**
	 * The matrix rotates in the needle bitmap's own pixel space, around its horizontal centre and
	 * fix point, and only then scales and translates; with scaling first, the pivot would no
	 * longer match the bitmap's pixels.
	 */
	public void drawNeedle(Context c, Canvas canvas, Paint paint, float cW,
			float yOffset, int style, int labelType, float scaleFactor,
			float temp) {
		Bitmap gNeedle = BitmapFactory.decodeResource(c.getResources(),
				Class_Gauge_Style.getNeedleResource(c, style));
		float nScaledW = Math.round(gNeedle.getWidth() * scaleFactor);
		float nxOffset = cW / 2 - nScaledW / 2;
		float nyOffset = yOffset + NEEDLE_Y_OFFSET * scaleFactor;

		// Rotate the needle to the point of self fixPoint according to Y intent
		// Get the Scaled Y Base Point from the intended Base Fix Point
		float realNeedleFixPoint = gNeedle.getHeight() / NEEDLE_DEF_HEIGHT
				* NEEDLE_Y_DEF_FIX_POINT;

		Matrix nMtr = new Matrix();
		float needleAngle = getNeedleAngle(temp);
		nMtr.postRotate(needleAngle, gNeedle.getWidth() / 2, realNeedleFixPoint);
		nMtr.postScale(scaleFactor, scaleFactor);
		nMtr.postTranslate(nxOffset, nyOffset);
		canvas.drawBitmap(gNeedle, nMtr, paint);
		gNeedle.recycle();
	}

	/**
	 * Clamps celsius into the configured range, then maps it linearly onto the arc. With the
	 * defaults 10 to 70 the rate is 240 / 60 = 4 degrees per degree: 40 gives -120 + 4 * 30 = 0, 5
	 * clamps to 10 and gives -120, and 80 clamps to 70 and gives +120.
	 */
	private float getNeedleAngle(float celsius) {
		float maxTemp_ConstrainedTo_ConfigVal = Math.min(NEEDLE_MAX_TEMP_C,
				celsius);
		float minTemp_ConstrainedTo_ConfigVal = Math.max(NEEDLE_MIN_TEMP_C,
				maxTemp_ConstrainedTo_ConfigVal);

		float nAngle = (NEEDLE_FULL_ANGLE - NEEDLE_0_ANGLE) / (NEEDLE_MAX_TEMP_C - NEEDLE_MIN_TEMP_C)
				* (minTemp_ConstrainedTo_ConfigVal - NEEDLE_MIN_TEMP_C);
		return NEEDLE_0_ANGLE + nAngle;
	}

	/**
	 * Draws a three-character readout on one shared top edge: the middle character centred, the
	 * first DIGIT_BOX_OFFSET to its left and the third DIGIT_BOX_OFFSET to its right, all nudged
	 * left by DIGIT_BOX_SHIFT.
	 */
	private void drawDigits(Context c, Canvas canvas, Paint paint, float cW,
			float yOffset, int style, int tempType, float scaleFactor,
			float temp) {
		// A NullPointerException here, such as from a null decoded bitmap, ends the readout
		// without rethrowing; the needle is still drawn and the bitmap returned.
		try {
			// temp was already rounded by getBitmap, so this cast drops nothing;
			// Static_Common.celciusToFaren converts that whole Celsius value.
			int tempInt = (int) temp;
			if (tempType == Class_Gauge_Style.TEMP_TYPE_FAHREN) {
				tempInt = Static_Common.celciusToFaren(tempInt);
			}

			char[] digitList = getDigitList(tempInt, 3);
			Bitmap dig;
			float dxOffset, dyOffset;
			String digit = String.valueOf(digitList[1]);
			dig = BitmapFactory.decodeResource(c.getResources(),
					Class_Gauge_Style.getDigitResource(c, style, digit));

			float dScaledW = Math.round(dig.getWidth() * scaleFactor);
			dxOffset = cW / 2 - dScaledW / 2 - DIGIT_BOX_SHIFT * scaleFactor;
			dyOffset = (yOffset + DIGIT_DEF_OFFSET * scaleFactor);
			drawDigitAt(dig, canvas, paint, scaleFactor, dxOffset, dyOffset);

			digit = String.valueOf(digitList[0]);
			dig = BitmapFactory.decodeResource(c.getResources(),
					Class_Gauge_Style.getDigitResource(c, style, digit));
			dScaledW = Math.round(dig.getWidth() * scaleFactor);
			dxOffset = cW / 2 - dScaledW / 2 - DIGIT_BOX_OFFSET * scaleFactor
					- DIGIT_BOX_SHIFT * scaleFactor;
			drawDigitAt(dig, canvas, paint, scaleFactor, dxOffset, dyOffset);

			digit = String.valueOf(digitList[2]);
			dig = BitmapFactory.decodeResource(c.getResources(),
					Class_Gauge_Style.getDigitResource(c, style, digit));
			dScaledW = Math.round(dig.getWidth() * scaleFactor);
			dxOffset = cW / 2 - dScaledW / 2 + DIGIT_BOX_OFFSET * scaleFactor
					- DIGIT_BOX_SHIFT * scaleFactor;

			drawDigitAt(dig, canvas, paint, scaleFactor, dxOffset, dyOffset);
			dig.recycle();
		} catch (NullPointerException e) {
		}

	}

	private void drawDigitAt(Bitmap b, Canvas canvas, Paint paint,
			float scaleFactor, float xOff, float yOff) {
		Matrix lMtr = new Matrix();
		lMtr.postScale(scaleFactor, scaleFactor);
		lMtr.postTranslate(xOff, yOff);
		canvas.drawBitmap(b, lMtr, paint);
	}

	/**
	 * Strings already at or beyond padding are returned as they are: 7 gives 007, while 1234 stays
	 * four characters.
	 */
	private char[] getDigitList(int temp, int padding) {
		// Left-pad with zeros up to the padding length
		String tempString = String.valueOf(temp);
		for (int i = tempString.length(); i < padding; i++) {
			tempString = "0" + tempString;
		}
		return tempString.toCharArray();
	}
}
