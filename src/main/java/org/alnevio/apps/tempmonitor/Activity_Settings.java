/*
 * Applies each setting as soon as it changes: the new value is copied into the matching
 * Static_Preferences field, and for most keys the notifier is stopped and restarted so it runs
 * with that value. Turning on a CPU option without a CPU sensor only shows a notice. Switching
 * forced battery mode shows a message or a dialog before the restart. The change listener is
 * registered in onCreate and onResume and unregistered in onPause, so changes are handled only
 * while this screen is in front.
 */
package org.alnevio.apps.tempmonitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

public class Activity_Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Checks for the CPU and real-time sensors before options that need them are accepted.
     */
    private Class_TempSensor sh;
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	sh = new Class_TempSensor(this);
        addPreferencesFromResource(R.xml.preferences);
        try{
        	Class_Preferences.get(this).registerOnSharedPreferenceChangeListener(this);  
        }catch(Exception e){
        }
    }
	
	@SuppressWarnings("deprecation")
	@Override 
	public void onPause(){
	    super.onPause();
	    // Unregistering here means changes made while the screen is paused reach no listener of
	    // this instance; a failure is ignored.
	    try{Class_Preferences.get(this).unregisterOnSharedPreferenceChangeListener(this);  
		}catch(Exception e){
	    }
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onResume(){
		super.onResume();
		try{
			// Re-registers after onPause removed the listener; registering the same listener twice
			// on SharedPreferences has no extra effect.
			Class_Preferences.get(this).registerOnSharedPreferenceChangeListener(this);  
		}catch(Exception e){
		}
	}
	
	/**
	 * The key is matched against each resource string in turn; a key with no branch is ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,final String key) {
		if (getString(R.string.enable_key).equals(key)){
			boolean value = sharedPreferences.getBoolean(key, Boolean.parseBoolean(getString(R.string.enable_default)));
			// Off stops the notifier and on starts it; Static_Preferences.enabled takes the new
			// value either way.
			if (value == false) Static_Common.stopNotifier(this);
			else if (value == true) startService();
			Static_Preferences.enabled = value;
		}
		else if (getString(R.string.onboot_key).equals(key)) Static_Preferences.onboot = sharedPreferences.getBoolean(key, Boolean.parseBoolean(getString(R.string.onboot_default)));
		//if we don't have a CPU off the bat and we're turning on dotaz, alert user that there is nothing.
		else if (getString(R.string.dotaz_key).equals(key)){
			boolean value = sharedPreferences.getBoolean(key, Boolean.parseBoolean(getString(R.string.dotaz_default)));
			// When there is no CPU sensor, enabling only shows the notice, and
			// Static_Preferences.dotaz keeps its old value.
			if (value && !sh.tazSensorAvailable()) alertUser(getString(R.string.notaz));
			else Static_Preferences.dotaz = value;
		}
		else if (getString(R.string.nottaz_key).equals(key)){
			boolean value = sharedPreferences.getBoolean(key, Boolean.parseBoolean(getString(R.string.nottaz_default)));
			// Same check for the CPU notification; only an accepted value is copied and restarts
			// the notifier.
			if (value && !sh.tazSensorAvailable()) alertUser(getString(R.string.notaz));
			else{
				Static_Preferences.nottaz = value;
				restartService();
			}
		}
		else if (getString(R.string.forcesys_key).equals(key)){
			final boolean value = sharedPreferences.getBoolean(key, Boolean.parseBoolean(getString(R.string.forcesys_default)));
			// The value is copied before restartService below, so the notifier starts with it.
			Static_Preferences.forcesys = value;
			// Turning forced battery mode on shows a long notice; turning it off shows a dialog
			// whose text depends on whether a real-time sensor exists.
			if (value) alertLong(getString(R.string.forcesys_on));
			else{
				try{
					if (sh.sensorAvailable()) (new AlertDialog.Builder(this))
					.setMessage(getString(R.string.realtimechosen))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    	// Sets the field to the value already stored above, so answering the
					    	// dialog changes nothing further.
					    	Static_Preferences.forcesys = value;
					    }
					 })
					.setTitle("Please Note:").show();
					else (new AlertDialog.Builder(this))
					.setMessage(getString(R.string.realtimenotavailable))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    	Static_Preferences.forcesys = value;
					    }
					 })
					.setTitle("Snapity Snap Snap:").show();
				}catch(WindowManager.BadTokenException e){
				}
			}
			// The notifier restarts for either value, without waiting for the dialog to be
			// answered.
			restartService();
		}
		else if (getString(R.string.dorange_key).equals(key)) {
			// The range switch and the six keys below follow one pattern: copy the value, then
			// restart the notifier.
			Static_Preferences.dorange = sharedPreferences.getBoolean(key, Boolean.parseBoolean(getString(R.string.dorange_default)));
			restartService();
		}
		else if (getString(R.string.lowrange_key).equals(key)) {Static_Preferences.lowend = sharedPreferences.getString(key, getString(R.string.lowrange_default));restartService();}
		else if (getString(R.string.highrange_key).equals(key)) {Static_Preferences.highend = sharedPreferences.getString(key, getString(R.string.highrange_default));restartService();}
		else if (getString(R.string.range_key).equals(key)) {Static_Preferences.range = sharedPreferences.getString(key, getString(R.string.range_default));restartService();}
		else if (getString(R.string.color_key).equals(key)) {Static_Preferences.color = sharedPreferences.getString(key, getString(R.string.color_default));restartService();}
		else if (getString(R.string.format_key).equals(key)) {Static_Preferences.format = sharedPreferences.getString(key, getString(R.string.format_default));restartService();}
		else if (getString(R.string.refresh_key).equals(key)) {Static_Preferences.refresh = Integer.parseInt(sharedPreferences.getString(key, getString(R.string.refresh_default)));restartService();}
		else if (getString(R.string.mintemp_key).equals(key)) {Static_Preferences.minTemp = Integer.parseInt(sharedPreferences.getString(key, getString(R.string.mintemp_default)));restartService();}
		else if (getString(R.string.showrefresh_key).equals(key)) {Static_Preferences.showRefresh = sharedPreferences.getBoolean(key, Boolean.parseBoolean(getString(R.string.showrefresh_default)));restartService();}
	}
	
	private void alertUser(String txt){
		try{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
	    	.setMessage(txt)
	    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    }
			 })
	    	.setTitle("Please Note:");
	    	dialog.show();
		}catch(WindowManager.BadTokenException e){
		}
	}
	
	/**
	 * Stops the notifier, then calls startNotifier on the calling thread again and again until it
	 * returns a non-null result.
	 */
	private void restartService(){
		Static_Common.stopNotifier(this);
		while(Static_Common.startNotifier(this) == null){
			//retry until the notifier has started
		}
	}
	
	/**
	 * A single start attempt whose result is ignored, unlike restartService.
	 */
	private void startService(){
		Static_Common.startNotifier(this);
	}
	
	private void alert(String message){
		Static_Common.alert(this, message);
	}
	
	/**
	 * Shows a longer notice through Static_Common.alertLong; used when forced battery mode is
	 * turned on.
	 */
	private void alertLong(String message){
		Static_Common.alertLong(this, message);
	}
}
