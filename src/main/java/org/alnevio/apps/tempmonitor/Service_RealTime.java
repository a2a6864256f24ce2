/*
 * Keeps the latest reading from a sensor listener in the static tempC, so other classes such as
 * Widget_Gauges_Helper.getTemp can read it without binding to the service. The listener is
 * registered in onCreate, dropped when the screen turns off and registered again when it turns on,
 * and each switch is mirrored into Static_Common.screenOn. Every register or unregister resets
 * tempC to 0, so hasTemp stays false until a fresh sensor event arrives.
 */
package org.alnevio.apps.tempmonitor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

public class Service_RealTime extends Service implements SensorEventListener
{
	public static float tempC = 0;
	private static boolean hasSensor = false;
	private BroadcastReceiver br;


	@Override
	public void onCreate() {
		super.onCreate();
		// Registering before the receiver is set up means a reading can arrive even if no screen
		// broadcast ever does.
		registerSelfForTemps();
		br = makeReceiver();
		// The same receiver instance is registered for both actions, so one unregisterReceiver
		// call in onDestroy removes both.
		registerReceiver(br, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(br, new IntentFilter(Intent.ACTION_SCREEN_ON));
	}
	
	public static boolean hasSensor() {
		return hasSensor;
	}
	
	public static boolean hasTemp() {
		// A reading of 0 or below counts as no reading, since 0 is also the reset value.
		return (tempC > 0);
	}
	
	public void onDestroy() {
		unregisterReceiver(br);
		unregisterSelfForTemps();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; clients use startService and read the
		// statics.
		return null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only the first value of the event is kept.
		tempC = event.values[0];
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy){

	}


	private void unregisterSelfForTemps() {
		Class_TempSensor ts = new Class_TempSensor(this);
		ts.removeListener(this);
		tempC = 0;
	}
	
	private void registerSelfForTemps() {
		Class_TempSensor ts = new Class_TempSensor(this);
		hasSensor = ts.sensorAvailable();
		boolean added = ts.addListener(this,SensorManager.SENSOR_DELAY_UI);
		// If the listener could not be added, the service stops itself, and hasSensor still
		// reports the result of sensorAvailable.
		if(!added) { stopSelf(); }
		tempC = 0;
	}

	private BroadcastReceiver makeReceiver() {
		final Service_RealTime time = this;
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if( intent.getAction().equals(Intent.ACTION_SCREEN_ON) ) {
					time.registerSelfForTemps();
					Static_Common.screenOn = true;
				} else if( intent.getAction().equals(Intent.ACTION_SCREEN_OFF) ) {
					time.unregisterSelfForTemps();
					Static_Common.screenOn = false;
				}
			}	
		};
	}
}
