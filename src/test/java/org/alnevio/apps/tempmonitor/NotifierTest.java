/*
 * Runs Service_Notifier as the host would and reads the notification it posts under id 1 through
 * Host.posted. startNotifier asks the app to start it and lets host create it; refresh moves the
 * clock by the notifier's interval and then lets host handle any starts or stops. The tests cover
 * the icon and texts, the title for each source, reposting only on a changed reading, stopping
 * itself when disabled, the minimum temperature, the range colours, and raising a refresh below
 * one second.
 */
package org.alnevio.apps.tempmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest extends Host {

	/** The notifier as the host runs it once the app has started it. */
	void startNotifier() {
		// This only asks for the start; host creates the service and delivers the start command.
		Static_Common.startNotifier(app);
		host();
	}

	static String title(Notification n) {
		// String.valueOf turns a missing extra into "null", so a failed match shows that text
		// instead of throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** One refresh of the notifier. */
	void refresh() {
		// The interval is read at call time, so it matches any value the notifier has stored
		// since.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Static_Preferences.refresh));
		host();
	}

	@Test
	public void postsAnOngoingNotificationWithTheReadingsIcon() throws Exception {
		write(BATTERY, "345");
		startNotifier();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		Notification n = posted();
		// The icon name joins the unit, the colour and the reading: c for Celsius, red for the
		// default colour, and 35 for 34.5.
		assertEquals(R.drawable.stat_cred_35, n.icon);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// With only the battery file and no sensor, the title reports that no sensor could be
		// attached.
		assertEquals("Cannot Attach To Sensor", title(n));
		assertEquals("In Celsius.", text(n));
		// The same object is passed to startForeground.
		assertSame(n, shadowOf(service(Service_Notifier.class)).getLastForegroundNotification());
	}

	@Test
	public void showsFahrenheitAndTheIntervalWhenAsked() throws Exception {
		write(BATTERY, "345");
		pref(R.string.format_key, "f");
		pref(R.string.showrefresh_key, true);
		startNotifier();
		assertEquals(R.drawable.stat_fred_95, posted().icon);
		// The interval text comes from the default refresh of 2000 ms.
		assertEquals("In Fahrenheit, Every 2.0 seconds.", text(posted()));
	}

	@Test
	public void titleNamesTheSource() throws Exception {
		write(BATTERY, "345");
		write(CPU, "45000");
		pref(R.string.nottaz_key, true);
		startNotifier();
		assertEquals("Real-Time CPU Temp.", title(posted()));
		assertEquals(R.drawable.stat_cred_45, posted().icon);
		// Stopping between starts makes host destroy the service and create a new one that reads
		// the changed preferences.
		Static_Common.stopNotifier(app);
		pref(R.string.nottaz_key, false);
		pref(R.string.forcesys_key, true);
		startNotifier();
		assertEquals("Logged Battery Temp", title(posted()));
		Static_Common.stopNotifier(app);
		pref(R.string.forcesys_key, false);
		addSensor("Thermo");
		startNotifier();
		sense(30.4f);
		// A sensor reading reaches the notification on the next refresh: 30.4 shows as 30.
		refresh();
		assertEquals(app.getString(R.string.notification_scroller_text), title(posted()));
		assertEquals(R.drawable.stat_cred_30, posted().icon);
	}

	@Test
	public void aNewReadingReplacesItAndAnUnchangedOneDoesNot() throws Exception {
		write(BATTERY, "345");
		startNotifier();
		Notification first = posted();
		refresh();
		// An unchanged reading leaves the same notification object in place.
		assertSame(first, posted());
		write(BATTERY, "412");
		refresh();
		assertNotSame(first, posted());
		assertEquals(R.drawable.stat_cred_41, posted().icon);
		// Later readings go to the notification manager only; the foreground notification stays
		// the first one.
		assertSame(first, shadowOf(service(Service_Notifier.class)).getLastForegroundNotification());
		// After two refreshes there is still one screen-off receiver.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
	}

	@Test
	public void whenDisabledItStopsItselfAndPostsNothing() throws Exception {
		pref(R.string.enable_key, false);
		write(BATTERY, "345");
		// Created directly, with no start command, and then idled so its posted work runs.
		Service_Notifier notifier = Robolectric.buildService(Service_Notifier.class).create().get();
		idle();
		assertTrue(shadowOf(notifier).isStoppedBySelf());
		assertNull(posted());
	}

	@Test
	public void belowTheMinimumItIsRemovedUntilAChangedReadingAboveIt() throws Exception {
		pref(R.string.mintemp_key, "40");
		write(BATTERY, "412");
		startNotifier();
		// The minimum is 40: 41.2 posts, 34.5 removes the notification, and 45.0 brings it back.
		assertEquals(R.drawable.stat_cred_41, posted().icon);
		write(BATTERY, "345");
		refresh();
		assertNull(posted());
		write(BATTERY, "450");
		refresh();
		assertEquals(R.drawable.stat_cred_45, posted().icon);
	}

	@Test
	public void theRangeGivesTheLowAndHighColours() throws Exception {
		pref(R.string.dorange_key, true);
		pref(R.string.range_key, "celsius_3560");
		pref(R.string.lowrange_key, "blue");
		pref(R.string.highrange_key, "white");
		write(BATTERY, "345");
		startNotifier();
		// With the range on, 35 keeps the normal red, 34 takes the low colour and 60 the high one.
		assertEquals(R.drawable.stat_cred_35, posted().icon);
		write(BATTERY, "340");
		refresh();
		assertEquals(R.drawable.stat_cblue_34, posted().icon);
		write(BATTERY, "600");
		refresh();
		assertEquals(R.drawable.stat_cwhite_60, posted().icon);
	}

	@Test
	public void aRefreshUnderOneSecondIsRaisedAndStored() {
		pref(R.string.refresh_key, "500");
		startNotifier();
		assertEquals(1000, Static_Preferences.refresh);
		// 500 is raised to 1000 in memory and also written back to the stored preference as
		// "1000".
		assertEquals("1000", Class_Preferences.create(app).getString(R.string.refresh_key, null));
	}
}
