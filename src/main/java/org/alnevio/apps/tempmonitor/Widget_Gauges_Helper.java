/*
 * Draws gauge widgets and drives their refresh loop. The providers call doDelete, doDisable and
 * doReceive, and the class also receives its own force-update broadcasts. Each widget's settings
 * and last reading travel in the extras of one intent: onReceive reads the temperature, redraws on
 * the first tick or when the value changed while the screen is on, writes the reading back as
 * EXTRA_PREVIOUS_TEMP and re-arms the one-shot alarm with that same intent. Drawing happens off
 * the main thread in updateWidgetIds.
 */
package org.alnevio.apps.tempmonitor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;

public class Widget_Gauges_Helper extends BroadcastReceiver
{
	private final String TAG = "TM Widget Helper";
	
	public static final String EXTRA_GAUGE_STYLE = "gstyle";
	public static final String EXTRA_GAUGE_DATA_TYPE = "gdatatype";
	public static final String EXTRA_GAUGE_REFRESH_INTERVAL = "grefresh";
	public static final String EXTRA_GAUGE_TEMP_FORMAT = "gtempformat";
	public static final String EXTRA_PREVIOUS_TEMP = "gprevioustemp";
	
	public static final String ACTIONFORCEUPDATEWIDGET = "org.alnevio.apps.tempmonitor.FORCEUPDATEWIDGET";
	public static final String ACTIONFORCEINITUPDATEWIDGET = "org.alnevio.apps.tempmonitor.FORCEINITUPDATEWIDGET";
	
	public void doUpdate(final Context c, final AppWidgetManager awm, final int[] ids, final Intent intent) {
	}

	public void doDelete(final Context c, final int[] ids) {
		c.stopService(new Intent(c, Service_RealTime.class)); //force the unregister in case it wasn't already
		Widget_Info_Database wid = new Widget_Info_Database(c);
		// Rows are removed for each deleted id, so a later reset does not arm alarms for widgets
		// that no longer exist.
		for (int id : ids) {
			wid.removeFromList(id);  //remove the widgets from the saved values
		}
	} 

	public void doEnabled(Context c) {
	}

	public void doDisable(Context c) {
		try { c.stopService(new Intent(c, Widget_Screen_Service.class));
		} catch (Exception e) {}
	}

	public void doReceive(Context c, Intent i) {
		// Only the system update action is handled here; force-update actions reach onReceive
		// instead.
		if (i.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ) {
			envokeUpdateWithIntent(c, i);
		}
	}

	private void updateWidgetIds(final Context c, final Intent intent) {
		final AppWidgetManager awm = AppWidgetManager.getInstance(c);
		final Widget_Gauges_Helper helper = this;
		
		new Thread() { public void run() {
		    
			// A missing id reads as 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, so an
			// intent without an id also takes this branch.
			if(idIsInvalid(intent)) {
				Log.e(TAG, "Invalid app widget id, widget not associated...");
			} else {
				RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.layout_gauge_rv);

				int id = getIntentAWId(intent);
				int style = getIntentStyle(intent);
				int dataType = getIntentDataType(intent);
				int tempFormat = getIntentTempFormat(intent);

				AppWidgetProviderInfo awpi = awm.getAppWidgetInfo(id);
				// getAppWidgetInfo returns null once the id is no longer bound, so a removed
				// widget is not drawn.
				if(awpi != null) {
					int w = awpi.minHeight;
					int h = awpi.minHeight;
					int tempC = helper.getTemp(c, dataType);
					// With no reading above 0 nothing is sent, and the widget keeps showing its
					// previous image.
					if(tempC > 0) {
						Class_Gauge_Bitmap gv;
						// Data type 0 uses the default gauge range; every other type uses the
						// battery needle range.
						if(dataType == 0) gv = new Class_Gauge_Bitmap(c);
						else gv = new Class_Gauge_Bitmap(c, Class_Gauge_Bitmap.NEEDLE_MIN_TEMP_C_BAT_DEFAULT, Class_Gauge_Bitmap.NEEDLE_MAX_TEMP_C_BAT_DEFAULT);
						final Bitmap gauge = gv.getBitmap(w, h, tempC, style, dataType, tempFormat);

						rv.setImageViewBitmap(R.id.gauge_image, gauge);
						Intent settingsI = new Intent(c, Activity_Gauge_Settings.class);
						settingsI.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
						settingsI.putExtras(intent);
						// The settings screen gets the gauge's current extras, with the previous
						// temperature reset to 0.
						settingsI.putExtra(EXTRA_PREVIOUS_TEMP, 0);

						// The widget id is the request code and FLAG_CANCEL_CURRENT drops the
						// earlier PendingIntent, so each redraw attaches one with the current
						// extras.
						PendingIntent settings = PendingIntent.getActivity(c, id, settingsI, PendingIntent.FLAG_CANCEL_CURRENT);
						rv.setOnClickPendingIntent(R.id.gauge_image, settings);
						awm.updateAppWidget(id, rv);

						gauge.recycle();
					}
				}
			}
			}//end run
		}.start();
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		final boolean isInit = action.equals(ACTIONFORCEINITUPDATEWIDGET);
		if (action.equals(ACTIONFORCEUPDATEWIDGET) || isInit) {
			if( isFullIntent(intent) ) {
				// A missing data type defaults to 2, which getTemp treats as battery.
				int thisTemp = getTemp(context, intent.getIntExtra(EXTRA_GAUGE_DATA_TYPE, 2));
				// The first tick always redraws; later ticks redraw only when tempChanged reports
				// a new value.
				if(isInit || tempChanged(intent, thisTemp)) {
					if( Static_Common.screenOn ) {
						envokeUpdateWithIntent(context, intent);
					}
				}
				long scheduleTime = getRefreshInterval(intent);
				int id = getIntentAWId(intent);
				// The reading is stored before re-arming so the next tick compares against this
				// one.
				intent.putExtra(EXTRA_PREVIOUS_TEMP, thisTemp);
				AppWidgetManager awm = AppWidgetManager.getInstance(context);
				// The loop continues only while the widget is still bound; once it is removed no
				// new alarm is set and the chain ends.
				if ( awm.getAppWidgetInfo(id) != null ) {
					if (isInit) {
						// After the first tick the action becomes a normal force update, so later
						// ticks skip unchanged readings.
						intent.setAction(ACTIONFORCEUPDATEWIDGET);
					}
					Widget_Alarm_Manager.setGaugeWidgetAlarm(context, intent, scheduleTime);
					context.startService( new Intent(context, Widget_Screen_Service.class) );
				}
			}
		}
	}
	
	private void envokeUpdateWithIntent(Context context, Intent intent) {
		if( !idIsInvalid(intent) ) { //don't do anything unless this widget ID is associated with the intent
			updateWidgetIds(context, intent);
		}
	}
	
	private int getTemp(Context c, int tempType) {
		Class_TempSensor ts = new Class_TempSensor(c);
		// Type 1 starts Service_RealTime and uses its rounded reading, for example 36.6 becomes
		// 37. Its onCreate runs on the main thread after this receiver returns, so when the
		// service is only now starting there is no reading yet and the battery value is used.
		if(tempType == 1) {
			c.startService(new Intent(c, Service_RealTime.class));
			if(Service_RealTime.hasSensor() && Service_RealTime.tempC > 0) {
				return Math.round(Service_RealTime.tempC);
			}
		} else if(tempType == 0) {
			// Type 0 returns 0 when that sensor is missing and does not fall back to the battery.
			return ts.tazSensorAvailable() ? ts.tazTemp() : 0 ;
		}
		return ts.batSensorAvailable() ? ts.batTemp() : 0;
	}
	
	public Boolean tempChanged(Intent intent, int thisTemp) {
		int prevTemp = intent.getIntExtra(EXTRA_PREVIOUS_TEMP, -5);
		// Returns false only when a previous value exists, equals this one and is nonzero: 31 then
		// 31 gives false, 0 then 0 gives true, so a zero reading keeps asking for a redraw. The
		// default of -5 is never compared because hasExtra is checked first.
		return intent.hasExtra(EXTRA_PREVIOUS_TEMP) ? ( (prevTemp == thisTemp && prevTemp != 0) ? false: true ) : true;
	}
	
	public static Boolean isFullIntent(Intent intent) {
		return ( intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID) && intent.hasExtra(EXTRA_GAUGE_DATA_TYPE) && intent.hasExtra(EXTRA_GAUGE_REFRESH_INTERVAL) && intent.hasExtra(EXTRA_GAUGE_STYLE) && intent.hasExtra(EXTRA_GAUGE_TEMP_FORMAT) ) ? true : false;
	}
	
	/**
	 * Sets exactly the extras isFullIntent checks, plus the previous temperature; no component is
	 * set.
	 */
	public static Intent getFullIntent(String action, int id, int style, int dataType, int format, int refreshInt, int prevTemp) {
		return new Intent().setAction(action)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
			.putExtra(EXTRA_GAUGE_DATA_TYPE, dataType)
			.putExtra(EXTRA_GAUGE_REFRESH_INTERVAL, refreshInt)
			.putExtra(EXTRA_GAUGE_STYLE, style)
			.putExtra(EXTRA_PREVIOUS_TEMP, prevTemp)
			.putExtra(EXTRA_GAUGE_TEMP_FORMAT, format);
	}
	
	public static boolean idIsInvalid(Intent intent) {
		return ( intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == AppWidgetManager.INVALID_APPWIDGET_ID );
	}
	
	public static int getIntentAWId(Intent intent) {
		return intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	}
	
	public static int getRefreshInterval(Intent intent) {
		// Without the extra the interval is 100000 ms.
		return intent.getIntExtra(Widget_Gauges_Helper.EXTRA_GAUGE_REFRESH_INTERVAL, 1000*100);  //sets the interval to 100 seconds
	}
	
	public static int getIntentStyle(Intent intent) {
		return intent.getIntExtra(EXTRA_GAUGE_STYLE, 0);
	}
	
	public static int getIntentDataType(Intent intent) {
		return intent.getIntExtra(EXTRA_GAUGE_DATA_TYPE, 2);
	}
	
	public static int getIntentTempFormat(Intent intent) {
		return intent.getIntExtra(EXTRA_GAUGE_TEMP_FORMAT, 0);
	}
	
	public static int getPreviousTemp(Intent intent) {
		return intent.getIntExtra(EXTRA_PREVIOUS_TEMP, 0);
	}
}
