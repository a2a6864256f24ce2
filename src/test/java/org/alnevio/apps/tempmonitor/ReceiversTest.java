/*
 * Drives the boot and package-replaced receivers with system broadcasts over two stored widget
 * rows, ids 3 and 7. It checks which update broadcasts and alarms each widget gets, and when boot
 * also starts the notifier.
 */
package org.alnevio.apps.tempmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The boot and update receivers, reached by the system's broadcasts through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends Host {

	/**
	 * Each test starts with these two rows, so both receivers have exactly two widgets to handle.
	 */
	@Before
	public void storeTwoWidgets() {
		Widget_Info_Database db = new Widget_Info_Database(app);
		db.addToList(3, 0, 2, 0, 60000, 0);
		db.addToList(7, 1, 2, 1, 120000, 0);
	}

	/** The widget ids of the sent broadcasts with the action. */
	List<Integer> sentTo(String action) {
		List<Integer> ids = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// An intent without the widget id extra counts as 0, so a stray broadcast shows up in
			// the list rather than being skipped.
			if (action.equals(i.getAction())) ids.add(i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		}
		return ids;
	}

	@Test
	public void bootStartsTheNotifierOnlyWithOnBootAndEnableAndUpdatesEveryWidget() throws Exception {
		write(BATTERY, "345");
		pref(R.string.onboot_key, true);
		pref(R.string.enable_key, false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		// With onboot on but enable off, boot must not start the notifier, yet both widgets are
		// still updated, in stored order.
		assertNull(service(Service_Notifier.class));
		assertEquals(Arrays.asList(3, 7), sentTo(Widget_Gauges_Helper.ACTIONFORCEUPDATEWIDGET));
		pref(R.string.enable_key, true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		assertNotNull(service(Service_Notifier.class));
	}

	@Test
	public void theUpdateReceiverRearmsEveryWidgetsAlarmAndUpdatesIt() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		settle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<Integer> armed = new ArrayList<>();
		// Every scheduled alarm must carry the force-update action, and its id is collected so
		// that the result proves exactly one alarm per widget.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			assertEquals(Widget_Gauges_Helper.ACTIONFORCEUPDATEWIDGET, i.getAction());
			armed.add(i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		}
		// Sorted because the order in which the alarms were scheduled is not what is checked here.
		armed.sort(null);
		assertEquals(Arrays.asList(3, 7), armed);
		assertEquals(Arrays.asList(3, 7), sentTo(Widget_Gauges_Helper.ACTIONFORCEUPDATEWIDGET));
	}
}
