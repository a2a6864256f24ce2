/*
 * Rebuilds each stored widget's force-update intent from the database rows, then arms, cancels or
 * broadcasts it. The rebuilt intents use the same action and widget-id request code that
 * Widget_Gauges_Helper uses, so these alarms replace or cancel the ones its refresh loop set.
 * Every public method swallows exceptions, so a failed database read simply leaves nothing
 * scheduled.
 */
package org.alnevio.apps.tempmonitor;

import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Widget_Reset 
{
    public static void resetAllAlarms(Context c) {
		try {
			Iterator<Map<String, Integer>> pointer = getRows(c);
			doSetAllAlarms(c, pointer);
		} catch (Exception e) {}
	}
	
	public static void cancelAllAlarms(Context c) {
		try {
			Iterator<Map<String, Integer>> pointer = getRows(c);
			doUnSetAllAlarms(c, pointer);
		} catch (Exception e) {
		} 
	}
	
	public static void updateAllWidgets(final Context c, final int sleepTimeMillis, final int delay) {
		try {
				// Rows are read on the caller's thread before the background thread starts; only
				// the broadcasts are sent from that thread.
				final Iterator<Map<String, Integer>> pointer = getRows(c);
				doUpdateAllWidgets(c, sleepTimeMillis, delay, pointer);
		} catch (Exception e) { }
	}
	
	private static void doSetAllAlarms(Context c, Iterator<Map<String, Integer>> pointer) {
		while(pointer.hasNext()) {
			Map<String, Integer> row = pointer.next();
			Intent intent = prepareIntent(row);
			int refreshInt = intent.getIntExtra(Widget_Gauges_Helper.EXTRA_GAUGE_REFRESH_INTERVAL, 1000*100);  //sets the interval to 100 seconds
			// Each widget gets its own interval, for example a row with 5000 fires five seconds
			// from now.
			Widget_Alarm_Manager.setGaugeWidgetAlarm(c, intent, refreshInt);
		}
	}
	
	private static void doUnSetAllAlarms(Context c, Iterator<Map<String, Integer>> pointer) {
		while(pointer.hasNext()) {
			Map<String, Integer> row = pointer.next();
			Intent intent = prepareIntent(row);
			Widget_Alarm_Manager.cancelGaugeWidgetAlarm(c, intent);
		}
	}
	
	private static void doUpdateAllWidgets(final Context c, final int sleepTimeMillis, final int delay, final Iterator<Map<String, Integer>> pointer) {
		new Thread() { public void run() {
			// An interrupt during the initial delay is ignored, while one during the gaps below
			// stops the remaining rows.
			try { Thread.sleep(delay); } catch (InterruptedException e) {}
			while(pointer.hasNext()) {
				Map<String, Integer> row = pointer.next();
				Intent intent = prepareIntent(row);
				try { c.sendBroadcast(intent); 
				} catch (Exception e) {}
				// Broadcasts are spaced out: with three rows, a 500 ms delay and a 1000 ms gap
				// they go out at about 500, 1500 and 2500 ms.
				try { Thread.sleep(sleepTimeMillis); 
				} catch (InterruptedException e) { break; }
			}	
		}}.start();
	}
	
	private static Iterator<Map<String, Integer>> getRows(Context c) {
		Widget_Info_Database db = new Widget_Info_Database(c);
		List<Map<String, Integer>> rows = db.getIntValues();
		return rows.iterator(); 
	}
	
	private static Intent prepareIntent(Map<String, Integer> row) {
		String action = Widget_Gauges_Helper.ACTIONFORCEUPDATEWIDGET;
		int id = row.get(Widget_Info_Database.COLUMN_ID);
		int style = row.get(Widget_Info_Database.COLUMN_STYLE);
		int dataType = row.get(Widget_Info_Database.COLUMN_DATATYPE);
		int tempFormat = row.get(Widget_Info_Database.COLUMN_TEMPFORMAT);
		int refreshInt = row.get(Widget_Info_Database.COLUMN_REFRESH_INT);
		// A previous temperature of 0 makes tempChanged report a change, so the first tick after a
		// reset redraws the widget when the screen is on.
		int prevTemp = 0;
		return Widget_Gauges_Helper.getFullIntent(action, id, style, dataType, tempFormat, refreshInt, prevTemp);
	}
}
