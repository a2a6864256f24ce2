/*
 * Same delegation as the other gauge provider for a different widget size: each callback creates a
 * Widget_Gauges_Helper, lets it act, then calls the superclass.
 */
package org.alnevio.apps.tempmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class Widget_Gauges_3_3 extends AppWidgetProvider
{
	private final String TAG = "TM Widget_Guages";
	
	@Override
	public void onDeleted(Context c, int[] appWidgetIds) {
		Widget_Gauges_Helper wgh = new Widget_Gauges_Helper();
		wgh.doDelete(c, appWidgetIds);
		super.onDeleted(c, appWidgetIds);
	}
	
	@Override
	public void onEnabled(Context c) {
		Widget_Gauges_Helper wgh = new Widget_Gauges_Helper();
		wgh.doEnabled(c);
		super.onEnabled(c);
	}

	@Override
	public void onDisabled(Context c) {
		Widget_Gauges_Helper wgh = new Widget_Gauges_Helper();
		wgh.doDisable(c);
		super.onDisabled(c);
	}

	@Override
	public void onReceive(Context c, Intent i) {
		Widget_Gauges_Helper wgh = new Widget_Gauges_Helper();
		// Update broadcasts are drawn by the helper on a background thread; other actions go on to
		// the base class, which calls onDeleted, onEnabled or onDisabled here.
		wgh.doReceive(c,i);
		if(i.getAction() != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
			super.onReceive( c, i );
		}
	}
}
