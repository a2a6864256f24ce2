/*
 * Shows the current temperature in Celsius and Fahrenheit from the real-time or battery sensor,
 * plus an optional CPU temperature row. onResume reads the preferences, starts the real-time
 * service and notifier when chosen, fills the sensor info and starts a handler loop. The loop
 * re-sends itself every Static_Common.update_int and refreshes the status and temperature texts on
 * each tick. onPause and killAll stop the loop, and the real-time service too unless the
 * notification still relies on it.
 */
package org.alnevio.apps.tempmonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

/**
 * Main screen showing sensor temperatures in °C and °F. A handler refreshes it by reposting
 * message Static_Common.what to itself.
 */
public class Activity_Main extends Activity {
	/**
	 * Text views bound once in populateViews; the taz ones form the CPU rows that
	 * showTazSensorInfo shows or hides.
	 */
	private TextView celSlot;
	private TextView farenSlot;
	private TextView tazCelSlot;
	private TextView tazFarenSlot;
	private TextView infoSlot;
	private TextView infoSlotTaz;
	private TextView statusSlot;
	private TextView statusSlotTaz;
	private Class_TempSensor sh;
	/**
	 * Handler that drives the refresh loop; startHandler replaces it and stop removes its pending
	 * message.
	 */
	private Handler lh;
	/**
	 * Built once, so onResume and stop start and stop the same service.
	 */
	private Intent rti;
	private Class_Preferences p;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rti = new Intent(this, Service_RealTime.class);
		setContentView(R.layout.main);
		populateViews();
		sh = new Class_TempSensor(this);
		p = Class_Preferences.create(this);
	}
	
	@Override
	public void onPause() {
		// stop is where super.onPause is called, which every onPause must do.
		stop();
	}
	
	//get preferences, start up the service, toggle views.
	@Override
	public void onResume() {
		super.onResume();
		// forcesys true forces the battery sensor, so real-time mode is its negation.
		boolean doRealTime = !p.getBoolean(R.string.forcesys_key, Boolean.parseBoolean(getString(R.string.forcesys_default)));
		boolean doNotification = p.getBoolean(R.string.enable_key, Boolean.parseBoolean(getString(R.string.enable_default)));
		// The service starts only when the real-time sensor exists and battery mode is not forced.
		if (sh.sensorAvailable() && doRealTime) startService(rti);
		if (doNotification) startNotifier();
		boolean doCPU = p.getBoolean(R.string.dotaz_key,Boolean.parseBoolean(getString(R.string.dotaz_default)));
		// Copied into Static_Preferences because the handler loop reads the static flag on every
		// tick.
		Static_Preferences.dotaz = doCPU;
		showTazSensorInfo(doCPU);
		//show proper sensor info based on realtime vs battery
		if (!sh.sensorAvailable()) showBATSensorInfo();
		else showRTSensorInfo();
		//start handler
		startHandler();
	}
	
	//start the updateUI handler.
	private void startHandler() {
		// The old handler's pending tick is removed before the handler is replaced, so only one
		// loop runs.
		if (lh != null) lh.removeMessages(Static_Common.what);
		final Activity_Main main = this;
		lh = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				// The next tick is queued before this tick's work, so the loop repeats until stop
				// removes the message.
				sendEmptyMessageDelayed(Static_Common.what, Static_Common.update_int);
				if (Static_Preferences.dotaz && sh.tazSensorAvailable()){
					main.statusSlotTaz.setText(getString(R.string.sensor_listening) + "\n" + main.sh.getTazSensorName());
					main.updateTazValues(sh.tazTemp());
				}
				// The battery reading is used when battery mode is forced, or when there is no
				// real-time sensor but a battery sensor exists.
				if (Static_Preferences.forcesys || (!sh.sensorAvailable() && sh.batSensorAvailable())){
					main.statusSlot.setText(getString(R.string.batsensor));
					main.updateValues(sh.batTemp());
				}else{
					if (sh.sensorAvailable()){
						// A value of 0 or less means the service has no reading yet, so the
						// battery temperature stands in meanwhile.
						if (Service_RealTime.tempC > 0){
							main.statusSlot.setText(getString(R.string.sensor_listening) + "\n" + main.sh.getSensorName());
							// Rounded to whole degrees, so 23.6 shows as 24.
							main.updateValues(Math.round(Service_RealTime.tempC));
						}
						else{
							main.statusSlot.setText(getString(R.string.waitbatsensor));
							main.updateValues(sh.batTemp());
						}
					}else{
						// updateValues(0) returns false at once, so the temperature texts keep
						// what they showed and only the status changes.
						main.updateValues(0);
						main.statusSlot.setText(getString(R.string.sensor_nosensor));
					}
				}
			}
		};
		lh.sendEmptyMessage(Static_Common.what);
	}
	
	private void startNotifier(){
		Static_Common.startNotifier(this);
	}
	
	//update the realtime temps UI - ret false if error
	private boolean updateValues(int C){
		// Zero or below counts as no reading and leaves the views untouched; the callers here
		// ignore the result.
		if (C <= 0) return false;
		int F = Static_Common.celciusToFaren(C);
		celSlot.setText(C + getString(R.string.append_c));
		farenSlot.setText(F + getString(R.string.append_f));
		return true;
	}
	
	//update the CPU temps UI - ret false if error
	private boolean updateTazValues(int C){
		// Same rule as updateValues, applied to the CPU row.
		if (C <= 0) return false;
		int F = Static_Common.celciusToFaren(C);
		tazCelSlot.setText(C + getString(R.string.append_c));
		tazFarenSlot.setText(F + getString(R.string.append_f));
		return true;
	}
	
	//show real time temp info
	private void showRTSensorInfo(){
		// Lists the real-time sensor's name, vendor, version, type and maximum range, one append
		// per field.
		infoSlot.setText(this.getString(R.string.sd_name) + " " + sh.getSensorName());
		infoSlot.append("\n" + this.getString(R.string.sd_vendor) + " " + sh.getVendor());
		infoSlot.append("\n" + this.getString(R.string.sd_version) + " " + sh.getVersion());
		infoSlot.append(", " + this.getString(R.string.sd_type) + " " + sh.getType());
		infoSlot.append("\n" + this.getString(R.string.sd_range) + " " + sh.getMaxRange());		
	}
	
	private void showBATSensorInfo(){
		infoSlot.setText(this.getString(R.string.sd_name) + " " + this.getString(R.string.s_bat_name));
		infoSlot.append("\n" + this.getString(R.string.sd_vendor) + " " + this.getString(R.string.s_bat_vendor));
	}
	
	//show optional CPU Taz info if we found it and user wants to see it
	private void showTazSensorInfo(boolean yes){
		// The CPU rows appear only when the sensor exists and the preference asks for them;
		// otherwise GONE removes them from the layout.
		if (sh.tazSensorAvailable() && yes){
			//make all fields visible
			this.infoSlotTaz.setVisibility(View.VISIBLE);
			this.tazCelSlot.setVisibility(View.VISIBLE);
			this.tazFarenSlot.setVisibility(View.VISIBLE);
			this.statusSlotTaz.setVisibility(View.VISIBLE);
			this.infoSlotTaz.setText(sh.getCPUSensorInfo());
		}else{
			//hide all CPU fields
			this.infoSlotTaz.setVisibility(View.GONE);
			this.tazCelSlot.setVisibility(View.GONE);
			this.tazFarenSlot.setVisibility(View.GONE);
			this.statusSlotTaz.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Class_MenuHelper.createSettingsMenu(this, menu);
		return true;
	}
	
	private void populateViews(){
		celSlot = (TextView) findViewById(R.id.celSlot);
		farenSlot = (TextView) findViewById(R.id.farenSlot);
		tazCelSlot = (TextView) findViewById(R.id.tazCelSlot);
		tazFarenSlot = (TextView) findViewById(R.id.tazFarenSlot);
		statusSlot = (TextView) findViewById(R.id.status);
		infoSlot = (TextView) findViewById(R.id.info);
		statusSlotTaz = (TextView) findViewById(R.id.taz_status);
		infoSlotTaz = (TextView) findViewById(R.id.taz_info);
	}
	
	/**
	 * Stops the loop and the real-time service as stop does, also stops the notifier, then closes
	 * the screen.
	 */
	public void killAll(){
		stop();
		Static_Common.stopNotifier(this);
		finish();
	}
	
	private void stop(){
		// super.onPause runs here, and any exception from these steps is swallowed.
		try{
			super.onPause();
			if (lh != null) lh.removeMessages(Static_Common.what);
			// The service keeps running when the notification still relies on it.
			if (!realTimeNotification()) stopService(rti);
		}catch(Exception e){
		}
	}
	
	private boolean realTimeNotification(){
		boolean doNotification = p.getBoolean(R.string.enable_key, Boolean.parseBoolean(getString(R.string.enable_default)));
		boolean doCPU = p.getBoolean(R.string.nottaz_key,Boolean.parseBoolean(getString(R.string.nottaz_default)));
		// For example, notification on, CPU notification off, forcesys off and the sensor present
		// give true, so stop leaves the service running.
		boolean doRealTime = !p.getBoolean(R.string.forcesys_key, Boolean.parseBoolean(getString(R.string.forcesys_default)));
		//true only if notification is enabled AND cpu notification is off AND real time is on AND the sensor is available
		return (!doNotification || doCPU || !doRealTime || !sh.sensorAvailable()) ? false : true;
	}
}
