/*
 * Tests a bound 3x3 gauge widget through the broadcasts the app sends itself. The first update
 * draws the gauge bitmap, sets the tap to open gauge settings and arms an alarm for the next
 * refresh. Later ticks redraw only when the reading changed and only while the screen is on. The
 * screen service redraws stored widgets on screen-on, and deleting and disabling the provider drop
 * the stored row and stop the services.
 */
package org.alnevio.apps.tempmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** A bound gauge widget, drawn and refreshed through the broadcasts the app sends itself. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends Host {
	/**
	 * Id of the widget bound before each test; an id with no bound widget gets no alarm.
	 */
	int widget;

	@Before
	public void bind() throws Exception {
		widget = bindWidget(Widget_Gauges_3_3.class, R.xml.gauges_widget_info_3_3);
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The widget's first update, as the configuration's OK sends it: style 1, battery, Fahrenheit. */
	void firstUpdate(int id) throws Exception {
		app.sendBroadcast(Widget_Gauges_Helper.getFullIntent(Widget_Gauges_Helper.ACTIONFORCEINITUPDATEWIDGET, id, 1, 2, 1, 60000, 0));
		settle();
	}

	/**
	 * Null until something has been drawn for the widget; otherwise the bitmap on its image view,
	 * whose identity tells whether a tick redrew.
	 */
	Bitmap drawn() {
		ImageView v = (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
		return v == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/** Fires the widget's pending alarm, as the alarm manager does when it is due. */
	void tick() throws Exception {
		// Fires the earliest pending alarm, here the single widget's own, then lets the resulting
		// broadcast be handled.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		settle();
	}

	@Test
	public void theFirstUpdateDrawsTheGaugeSetsTheTapAndTheNextAlarm() throws Exception {
		write(BATTERY, "345");
		long now = System.currentTimeMillis();
		firstUpdate(widget);
		// The expected parts spell 95 with the digits 0, 9 and 5: the 345 file reads as 35, which
		// in Fahrenheit is 35 × 9 / 5 + 32 = 95.
		String gauge = shadowOf(drawn()).getDescription();
		for (String part : new String[] {"gauge_bg_80s_night", "gauge_log_white", "gauge_farhen_white", "gauge_white_0",
				"gauge_white_9", "gauge_white_5", "gauge_needle_red"}) {
			assertTrue(part, gauge.contains("drawable/" + part + " "));
		}
		ImageView view = (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
		view.performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity_Gauge_Settings.class.getName(), tap.getComponent().getClassName());
		assertEquals(widget, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(60000, tap.getIntExtra(Widget_Gauges_Helper.EXTRA_GAUGE_REFRESH_INTERVAL, 0));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The next alarm is due one refresh interval, 60000 ms, after the update, with a second of
		// slack for the time the update itself takes.
		assertTrue(alarm.triggerAtTime >= now + 60000 && alarm.triggerAtTime < now + 61000);
		Intent next = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(Widget_Gauges_Helper.ACTIONFORCEUPDATEWIDGET, next.getAction());
		// The next tick's intent carries the last reading, 35, so that tick can tell whether
		// anything changed.
		assertEquals(35, next.getIntExtra(Widget_Gauges_Helper.EXTRA_PREVIOUS_TEMP, 0));
		assertNotNull(service(Widget_Screen_Service.class));
	}

	@Test
	public void aLaterTickRedrawsOnlyWhenTheReadingChanged() throws Exception {
		write(BATTERY, "345");
		firstUpdate(widget);
		Bitmap first = drawn();
		tick();
		// The same bitmap object means the unchanged reading caused no redraw; after the file
		// changes to 412, a new bitmap is drawn.
		assertSame(first, drawn());
		write(BATTERY, "412");
		tick();
		assertNotSame(first, drawn());
		assertTrue(shadowOf(drawn()).getDescription().contains("drawable/gauge_white_5 "));
	}

	@Test
	public void withTheScreenOffATickDrawsNothingButReschedules() throws Exception {
		write(BATTERY, "345");
		firstUpdate(widget);
		Bitmap first = drawn();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(Static_Common.screenOn);
		write(BATTERY, "412");
		tick();
		// With the screen off, the old bitmap stays despite the new reading, but the next alarm is
		// still set so refreshes resume later.
		assertSame(first, drawn());
		assertNotNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void onceTheWidgetIsGoneNoAlarmIsSet() throws Exception {
		write(BATTERY, "345");
		// widget + 1 was never bound, so its update sets no alarm.
		firstUpdate(widget + 1);
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void onScreenOnTheScreenServiceRedrawsEveryWidget() throws Exception {
		write(BATTERY, "345");
		new Widget_Info_Database(app).addToList(widget, 0, 2, 0, 60000, 0);
		app.startService(new Intent(app, Widget_Screen_Service.class));
		host();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(Static_Common.screenOn);
		// Screen-off leaves the widget undrawn; the style 0 row then draws the simplicity
		// background on screen-on.
		assertNull(drawn());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		settle();
		assertTrue(Static_Common.screenOn);
		assertTrue(shadowOf(drawn()).getDescription().contains("drawable/gauge_bg_simplicity "));
	}

	@Test
	public void deletingAWidgetDropsItsRowAndDisablingTheLastStopsTheScreenService() throws Exception {
		write(BATTERY, "345");
		new Widget_Info_Database(app).addToList(widget, 0, 1, 0, 60000, 0);
		app.startService(new Intent(app, Service_RealTime.class));
		app.startService(new Intent(app, Widget_Screen_Service.class));
		host();
		ComponentName provider = new ComponentName(app, Widget_Gauges_3_3.class);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
		host();
		// Deleting removes the row and stops the real-time service, but the screen service keeps
		// running until the provider is disabled.
		assertTrue(new Widget_Info_Database(app).getIntValues().isEmpty());
		assertNull(service(Service_RealTime.class));
		assertNotNull(service(Widget_Screen_Service.class));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
		host();
		assertNull(service(Widget_Screen_Service.class));
	}

	@Test
	public void droppingTheTableRemovesEveryRow() {
		Widget_Info_Database db = new Widget_Info_Database(app);
		db.addToList(widget, 0, 1, 0, 60000, 0);
		// dropTable reports success, and a fresh helper then finds no rows.
		assertTrue(db.dropTable());
		assertTrue(new Widget_Info_Database(app).getIntValues().isEmpty());
	}
}
