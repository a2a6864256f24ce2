/*
 * Checks what the gauge drawing puts where and which drawable each style lookup returns, reading
 * Robolectric's text description of the drawn bitmap rather than its pixels. draw renders a 240 by
 * 240 cpu gauge and returns that description. digits pulls the digit drawables out of it in the
 * order they were drawn, so the padding and the drawing order can be asserted together. id turns a
 * drawable name into its resource id, so the style table can be written as names and compared with
 * what Class_Gauge_Style returns.
 */
package org.alnevio.apps.tempmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the gauge drawing rests on: placement, the needle's clamp, digit padding and style names. */
@RunWith(RobolectricTestRunner.class)
public class GaugeBitmapTest extends Host {

	/** What the gauge drew, one line per drawable: its name and where it went. */
	String draw(float celsius, int style, int unit) {
		// Every call draws the cpu label on a 240 px square canvas; only the reading, the style
		// and the unit vary between tests.
		return shadowOf(new Class_Gauge_Bitmap(app).getBitmap(240, 240, celsius, style, Class_Gauge_Style.LABEL_TYPE_CPU, unit)).getDescription();
	}

	List<String> digits(String gauge) {
		List<String> found = new ArrayList<>();
		// The trailing space matches only single-digit names of the black set, each followed by "
		// transformed by", so other drawables whose names start with gauge_black are not picked
		// up; the tests that use this all draw style 0, whose digits are black.
		Matcher m = Pattern.compile("gauge_black_(\\d) ").matcher(gauge);
		while (m.find()) found.add(m.group(1));
		return found;
	}

	@Test
	public void placesEachPartWhereTheBackgroundPutsIt() {
		// At 40°C the needle sits at rotate 0.0, the middle of its sweep. The three digits share
		// the same y, and each is 28.27 px from the next (78.67, 106.93, 135.2), with the middle
		// one drawn first.
		String gauge = draw(40, Class_Gauge_Style.STYLE_SIMPLICITY, Class_Gauge_Style.TEMP_TYPE_CELSIUS);
		// The 300 px background scales by 0.8 into 240 px; every part hangs from its top edge at 0.
		String[] parts = {"gauge_bg_simplicity transformed by Matrix[pre=[], set={}, post=[scale 0.8 0.8, translate 0.0 0.0]]",
				"gauge_cpu_black transformed by Matrix[pre=[], set={}, post=[scale 0.8 0.8, translate 88.0 69.333336]]",
				"gauge_celsius_black transformed by Matrix[pre=[], set={}, post=[scale 0.8 0.8, translate 108.0 186.13335]]",
				"gauge_black_4 transformed by Matrix[pre=[], set={}, post=[scale 0.8 0.8, translate 106.933334 208.53333]]",
				"gauge_black_0 transformed by Matrix[pre=[], set={}, post=[scale 0.8 0.8, translate 78.66667 208.53333]]",
				"gauge_black_0 transformed by Matrix[pre=[], set={}, post=[scale 0.8 0.8, translate 135.2 208.53333]]",
				"gauge_needle_red transformed by Matrix[pre=[], set={}, post=[rotate 0.0 6.0 81.07097, scale 0.8 0.8, translate 115.0 13.333333]]"};
		// Only presence is checked here, not order; prefixing "drawable/" makes each name match as
		// a whole resource name in the description.
		for (String part : parts) assertTrue(part, gauge.contains("drawable/" + part));
	}

	@Test
	public void theNeedleIsClampedToItsRange() {
		// The sweep is 4 degrees per °C around 40°C: 25°C gives (25 - 40) * 4 = -60. It stops at
		// -120 and 120, which are 10°C and 70°C, so 5°C and 90°C pin to the ends.
		assertTrue(draw(5, 0, 0).contains("rotate -120.0 "));
		assertTrue(draw(90, 0, 0).contains("rotate 120.0 "));
		assertTrue(draw(25, 0, 0).contains("rotate -60.0 "));
	}

	@Test
	public void digitsArePaddedToThreeMiddleFirst() {
		// Unit 0 draws the Celsius value: 7 is padded to 007 and drawn middle, left, right, giving
		// 0, 0, 7.
		assertEquals(List.of("0", "0", "7"), digits(draw(7, 0, 0)));
		// 41°C is 105.8°F and is drawn as 105: the middle 0 first, then the left 1, then the right
		// 5.
		assertEquals(List.of("0", "1", "5"), digits(draw(41, 0, Class_Gauge_Style.TEMP_TYPE_FAHREN)));
	}

	@Test
	public void styleLookupsNameTheirDrawables() {
		// Row s is style s: its background name, its needle colour, and the colour shared by its
		// labels, unit and digits.
		String[][] styles = {{"simplicity", "red", "black"}, {"80s_night", "red", "white"}, {"red_eye", "white", "red"}, {"bluez", "white", "white"}};
		for (int s = 0; s < styles.length; s++) {
			String[] n = styles[s];
			assertEquals(id("gauge_bg_" + n[0]), Class_Gauge_Style.getBackgroundResource(app, s));
			assertEquals(id("gauge_needle_" + n[1]), Class_Gauge_Style.getNeedleResource(app, s));
			assertEquals(id("gauge_bat_" + n[2]), Class_Gauge_Style.getLabelResource(app, s, Class_Gauge_Style.LABEL_TYPE_BAT));
			assertEquals(id("gauge_log_" + n[2]), Class_Gauge_Style.getLabelResource(app, s, Class_Gauge_Style.LABEL_TYPE_LOG));
			assertEquals(id("gauge_farhen_" + n[2]), Class_Gauge_Style.getTempTypeResource(app, s, Class_Gauge_Style.TEMP_TYPE_FAHREN));
			assertEquals(id("gauge_" + n[2] + "_8"), Class_Gauge_Style.getDigitResource(app, s, "8"));
		}
		// Unknown types fall back to cpu and celsius; a longer digit string draws as 0.
		assertEquals(R.drawable.gauge_cpu_black, Class_Gauge_Style.getLabelResource(app, 0, 9));
		assertEquals(R.drawable.gauge_celsius_black, Class_Gauge_Style.getTempTypeResource(app, 0, 9));
		assertEquals(R.drawable.gauge_black_0, Class_Gauge_Style.getDigitResource(app, 0, "12"));
		// A style outside 0 to 3 gets no background at all and returns 0.
		assertEquals(0, Class_Gauge_Style.getBackgroundResource(app, 9));
	}

	int id(String name) {
		// getIdentifier gives 0 for a name with no drawable.
		return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
	}
}
