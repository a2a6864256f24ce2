/*
 * Arms and cancels the one-shot alarm that sends a gauge widget its next force-update broadcast.
 * The widget id is used as the PendingIntent request code, so each widget has its own alarm, and
 * cancelling needs an intent that matches the one used to arm it.
 */
package org.alnevio.apps.tempmonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class Widget_Alarm_Manager
{	
	/**
	 * The constructor ignores its arguments; all behaviour is in the static methods.
	 */
	public Widget_Alarm_Manager(Context c, String action) {
	}
	
	public static void setGaugeWidgetAlarm(Context c, Intent intent, long timeAsRTCIncrement) {
		// Nothing is scheduled unless the intent carries all gauge extras, so a partial intent
		// silently gets no next tick.
		if (Widget_Gauges_Helper.isFullIntent(intent) && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID) ) {
			int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
			// re-arming with a newer previous-temperature extra updates the pending alarm rather
			// than adding another.
			PendingIntent pi = getPendingIntent(c, intent, id, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
			// RTC uses wall-clock time and does not wake the device; for example an increment of
			// 5000 fires about five seconds from now.
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()+timeAsRTCIncrement, pi);
		}
	}
	
	public static void cancelGaugeWidgetAlarm(Context c, Intent intent) {
		if (Widget_Gauges_Helper.isFullIntent(intent) && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID) ) { 
			int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			PendingIntent pi = getPendingIntent(c, intent, id, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pi);
		}
	}

	public static PendingIntent getPendingIntent(Context c, Intent intent, int id, int flags) {
		return PendingIntent.getBroadcast(c, id, intent, flags);
	}
}
