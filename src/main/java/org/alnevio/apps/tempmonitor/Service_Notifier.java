/*
 * Keeps an ongoing notification whose icon shows the current temperature. onCreate loads
 * preferences into Static_Preferences, derives the colour limits, and starts or stops
 * Service_RealTime. It also looks up startForeground and stopForeground by reflection, then starts
 * a Handler loop. Each tick schedules the next one refresh milliseconds later and passes
 * getValue's reading to updateValues, which redraws only on a change, hides the notification below
 * minTemp and stops the service when notifications are disabled. While the notification is shown,
 * a screen receiver pauses the loop on screen off and resumes it on screen on.
 */
package org.alnevio.apps.tempmonitor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

//Service that updates and manages temperature notification

public class Service_Notifier extends Service {
	/**
	 * One id serves both the foreground notification and later in-place updates, so notify
	 * replaces it rather than adding another.
	 */
	private final int NID = 1;
	private NotificationManager notificationManager;
	private Notification notification;
	private Handler handler;
	private BroadcastReceiver screenReceiver;
	private int prevTemp;
	private boolean doInit;
	/**
	 * Set when the notification is taken down for a low reading, so the next shown reading goes
	 * through startForeground again.
	 */
	private boolean foregroundClearedForMinTemp;
	private Class_TempSensor tempSensor;
	private Intent realTimeIntent;
	
	private static final Class[] mStartForegroundSignature = new Class[] {
		int.class, Notification.class};
	private static final Class[] mStopForegroundSignature = new Class[] {
		boolean.class};

	private static String TAG = "ServiceNotifier";
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	@Override
	public void onCreate() {
		super.onCreate();
		final Service_Notifier notifier = this;
		
		this.prevTemp = 0;
		this.screenReceiver = new BroadcastReceiver () {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
						// Waits up to six times 500 ms, about three seconds, for getValue to stop
						// returning -1, blocking the receiver's thread, before resuming the loop.
						for(int i = 0; notifier.getValue() == -1 && i <= 5; i++) Thread.sleep(500);
						
						notifier.restartHandler();
					}
					else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
						notifier.stopHandler();
					}
				} catch (Exception e) {} 
	        }
		};

		this.doInit = true;
		this.foregroundClearedForMinTemp = false;
		this.tempSensor = new Class_TempSensor(this);
		this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

		setPreferences();
		setColorLimits();
		
		this.realTimeIntent = new Intent(this, Service_RealTime.class);
		
		// The real-time service is needed only when readings will come from the Android sensor. It
		// is not needed when battery or thermal-file readings are forced, or when there is no
		// sensor.
		if (Static_Preferences.forcesys || Static_Preferences.nottaz || !this.tempSensor.sensorAvailable())
			stopService(this.realTimeIntent);
		else
			startService(this.realTimeIntent);
		
		try {
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}
		
		startHandler();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// A new start resets prevTemp and sets doInit, so the first reading redraws the
		// notification and re-enters the foreground even if the value is unchanged.
		this.prevTemp = 0;
		if (this.handler != null) this.handler.removeMessages(Static_Common.what);
		this.doInit = true;

		startHandler();
	}
	
	@Override
	public void onDestroy() {
		stop();
	}
	
	public IBinder onBind(Intent intent) {
	     return null;
	}

	private void updateValues(int tempC) {
		// Zero or negative readings, which getValue and the file readers give when nothing could
		// be read, change nothing.
		if (tempC > 0) {
			if (tempC < Static_Preferences.minTemp) {
				// Below minTemp the notification is removed and the screen receiver dropped, but
				// the loop keeps polling, so later readings are still checked.
				stopForegroundCompat(NID);
				this.foregroundClearedForMinTemp = true;

				stopScreenReciever();
			} else {
				if (!Static_Preferences.enabled) {
					stop();
					return;
				}
				else if(tempC == this.prevTemp) return;
				
				this.prevTemp = tempC;
				
				initNotification(getIconResource(tempC));
				
				// A normal change updates the posted notification in place. After a start or a
				// low-temperature gap, it is posted through startForeground and the screen
				// receiver is registered again.
				if (!this.foregroundClearedForMinTemp && !this.doInit) {
					this.notificationManager.notify(NID, this.notification);
				} else {
					startForegroundCompat(NID, this.notification);
					this.foregroundClearedForMinTemp = false;
					this.doInit = false;
					
					startScreenReceiver();
				}
			}
		}
	}

	private void setColorLimits() {
		if (Static_Preferences.dorange) {
			try {
				// Characters 8 to 9 and 10 to 11 of the range string hold the two bounds: with
				// 2545 there, lowend is 25 and highend 45. A string that is too short or not
				// numeric leaves the previous limits.
				Static_Common.lowend = Integer.parseInt(Static_Preferences.range.substring(8, 10));
				Static_Common.highend = Integer.parseInt(Static_Preferences.range.substring(10, 12));
			} catch (Exception e) { }
		}
	}
	
	private String getColorName(int tempC) {
		// With limits 25 and 45, a reading of 20 picks the low colour, 30 the normal colour, and
		// 45 or more the high colour.
		return (!Static_Preferences.dorange) ? Static_Preferences.color
				 							 : (tempC < Static_Common.lowend) ? Static_Preferences.lowend : 
				 								(tempC < Static_Common.highend) ? Static_Preferences.color : Static_Preferences.highend;
	}
	
	private void initNotification(int iconResourceId) {
		this.notification = new Notification();
		this.notification.icon = iconResourceId;
		this.notification.when = 0;
		Intent nIntent = new Intent(this, Activity_Main.class);
		PendingIntent cIntent = PendingIntent.getActivity(this, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String titleText = getString(R.string.notification_scroller_text);
		
		if (this.tempSensor.tazSensorAvailable() && Static_Preferences.nottaz)
			titleText = "Real-Time CPU Temp.";
		else if (this.tempSensor.batSensorAvailable() && Static_Preferences.forcesys)
			titleText = "Logged Battery Temp";
		else if (!this.tempSensor.sensorAvailable())
			titleText = "Cannot Attach To Sensor";
		else
			titleText = getString(R.string.notification_scroller_text);
			
		// The refresh value is in milliseconds, so 2500 shows as Every 2.5 seconds.
		String tickerText = ((Static_Preferences.format.equals("c")) ? "In Celsius" : "In Fahrenheit") + ((Static_Preferences.showRefresh) ? ", Every " + (Static_Preferences.refresh/1000.0) + " seconds." : ".");

		this.notification.setLatestEventInfo(this, titleText, tickerText, cIntent);
		this.notification.flags = Notification.FLAG_ONGOING_EVENT;
	}
	
	private void startHandler() {
		if (this.handler != null) this.handler.removeMessages(Static_Common.what);
		final Service_Notifier notifier = this;
		
		// The Handler binds to the calling thread's Looper, which for these lifecycle calls is the
		// main thread, so readings and notification updates run there.
		this.handler = new Handler() {
			@Override public void handleMessage(Message msg) {
				// The next tick is queued before reading, so the interval counts from the start of
				// this tick, and a stop() inside updateValues can still remove it.
				notifier.handler.sendEmptyMessageDelayed(Static_Common.what, Static_Preferences.refresh);
				notifier.updateValues(notifier.getValue());
			}
		};
		this.handler.sendEmptyMessage(Static_Common.what);
	}
	
	private void restartHandler() {
		// Posts one tick, which restarts the self-scheduling loop after stopHandler removed its
		// pending message.
		this.handler.sendEmptyMessage(Static_Common.what);
	}
	
	private void stopHandler() {
		this.handler.removeMessages(Static_Common.what);
	}
	
	private int getValue() {
		int temp = 0;
		
		// Source priority: the thermal file when nottaz is set and the file was found. Next comes
		// the battery file when forced or when it is the only source. Otherwise the Android sensor
		// is read through Service_RealTime, falling back to the battery file until that service
		// has a value. With no source the result stays 0.
		if (Static_Preferences.nottaz && this.tempSensor.tazSensorAvailable())
			temp = this.tempSensor.tazTemp();
		else if (Static_Preferences.forcesys || (!this.tempSensor.sensorAvailable() && this.tempSensor.batSensorAvailable()))
			temp = this.tempSensor.batTemp();
		else if (this.tempSensor.sensorAvailable()) {
			// Requested on each sensor read, so the real-time service is running whenever its
			// value is wanted.
			startService(this.realTimeIntent);
			temp = (Service_RealTime.hasTemp()) ? Math.round(Service_RealTime.tempC) : this.tempSensor.batTemp();
		}
		
		return temp;
	}
	
	private int getIconResource(int tempC) {
		boolean doF = Static_Preferences.format.equals("f");
		// The drawable name joins the unit letter, the colour name and the clamped temperature,
		// for example stat_c plus the colour plus _42 for 42 degrees Celsius. getIdentifier
		// returns 0 when no such drawable exists.
		String icon = "stat_" + ((doF) ? "f" : "c") + getColorName(tempC);
		int i = (doF) ? getBounds(Static_Common.celciusToFaren(tempC), Static_Common.TEMP_ICON_MINF, Static_Common.TEMP_ICON_MAXF) : getBounds(tempC, Static_Common.TEMP_ICON_MINC, Static_Common.TEMP_ICON_MAXC);
		icon += "_" + i;
		return getResources().getIdentifier(getPackageName() + ":drawable/" + icon, null, null);
	}
	
	private int getBounds(int temp, int low, int high) {
		// Clamps into low..high: with 10 and 99, 5 gives 10, 120 gives 99 and 50 stays 50.
		if (temp >= low) {
			low = (temp > high) ? high : temp;
		}
		return low;
	}
	
	private void setPreferences() {
		Class_Preferences prefs = Class_Preferences.create(this);
		Static_Preferences.enabled = prefs.getBoolean(R.string.enable_key, Boolean.parseBoolean(getString(R.string.enable_default)));
		Static_Preferences.dotaz = prefs.getBoolean(R.string.dotaz_key, Boolean.parseBoolean(getString(R.string.dotaz_default)));
		Static_Preferences.forcesys = prefs.getBoolean(R.string.forcesys_key, Boolean.parseBoolean(getString(R.string.forcesys_default)));
		Static_Preferences.nottaz = prefs.getBoolean(R.string.nottaz_key, Boolean.parseBoolean(getString(R.string.nottaz_default)));
		Static_Preferences.showRefresh = prefs.getBoolean(R.string.showrefresh_key, Boolean.parseBoolean(getString(R.string.showrefresh_default)));
		Static_Preferences.dorange = prefs.getBoolean(R.string.dorange_key, Boolean.parseBoolean(getString(R.string.dorange_default)));
		Static_Preferences.range = prefs.getString(R.string.range_key, getString(R.string.range_default));
		Static_Preferences.lowend = prefs.getString(R.string.lowrange_key, getString(R.string.lowrange_default));
		Static_Preferences.highend = prefs.getString(R.string.highrange_key, getString(R.string.highrange_default));
		// Refresh and minTemp are stored as strings. A non-numeric value makes Integer.parseInt
		// throw here, inside onCreate.
		Static_Preferences.refresh = Integer.parseInt(prefs.getString(getString(R.string.refresh_key), getString(R.string.refresh_default)));
		
		// Intervals under one second are raised to 1000 ms and written back, so the stored setting
		// matches the one in use.
		if (Static_Preferences.refresh < 1000) {
			Static_Preferences.refresh = 1000;
			SharedPreferences sharedPrefs = Class_Preferences.get(this);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(getString(R.string.refresh_key), "1000");
			editor.commit();
			
			Static_Common.alert(this, "Refresh interval set to 1 second.");
		}
		Static_Preferences.minTemp = Integer.parseInt(prefs.getString(R.string.mintemp_key, getString(R.string.mintemp_default)));
		Static_Preferences.format = prefs.getString(R.string.format_key, getString(R.string.format_default));
		Static_Preferences.color = prefs.getString(R.string.color_key, getString(R.string.color_default));
	}
	
	private void startForegroundCompat(int id, Notification notification) {
        if (this.mStartForeground != null) {
        	this.mStartForegroundArgs[0] = Integer.valueOf(id);
        	this.mStartForegroundArgs[1] = notification;
            try {
                // Failures are only logged; the fallback below is not tried.
                this.mStartForeground.invoke(this, this.mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.w(TAG, "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "Unable to invoke startForeground", e);
            }
            return;
        }

        setForeground(true);
        this.notificationManager.notify(id, notification);
    }
	
	private void stopForegroundCompat(int id) {
		if (this.mStopForeground != null) {
			this.mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                this.mStopForeground.invoke(this, this.mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.w("TempMonitor", "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                Log.w("TempMonitor", "Unable to invoke stopForeground", e);
            }
            return;
        }

        // The fallback cancels every notification this app posted, not only NID.
        this.notificationManager.cancelAll();
        setForeground(false);	}
	
	private void stop() {
		this.prevTemp = 0;
		
		// One try covers every step, so an exception skips the remaining steps without being
		// reported.
		try {
			stopForegroundCompat(NID);
			
			this.handler.removeMessages(Static_Common.what);
			stopService(this.realTimeIntent);
			stopScreenReciever();
			stopSelf();
		} catch (Exception e) {}
	}

	private void startScreenReceiver() {
		// A start while running posts through here again, so any earlier registration goes first.
		stopScreenReciever();
		IntentFilter mIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(this.screenReceiver, mIntentFilter);
	}
	
	private void stopScreenReciever() {
		// Unregistering a receiver that is not registered throws, and that is swallowed, so this
		// can be called in any state.
		try { unregisterReceiver(this.screenReceiver); } catch (Exception e) {}
	}
}
