/*
 * Configures one home-screen gauge widget through a preference list with a live preview. onCreate
 * first copies the widget's old settings from the launching intent into the shared preferences
 * while gisUpdating is raised, then builds the list, adds a footer image and draws a preview. Each
 * later preference change may show a warning and redraws the preview on a worker thread. Choosing
 * the OK preference does the following in turn: packs the preferences into the result intent,
 * stops the real-time service when the widget leaves data type 1, cancels the widget's alarm,
 * replaces its database row, broadcasts a first update and returns RESULT_OK.
 */
package org.alnevio.apps.tempmonitor;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Activity_Gauge_Settings extends PreferenceActivity implements 
SharedPreferences.OnSharedPreferenceChangeListener {

	private final String TAG = "TM Gauge Settings";
	/**
	 * Size in pixels of the preview bitmap and the Celsius value it shows; drawPreview passes all
	 * three to getBitmap.
	 */
	private static final int PREVIEW_WIDTH = 201; //px
	private static final int PREVIEW_HEIGHT = 231; //px
	private static final int PREVIEW_TEMP = 20; //Celsius
	private Intent frValue;
	private int appWidgetId;
	private ImageView preview;
	/**
	 * A refresh interval at or below this many milliseconds brings up the low-refresh warning, so
	 * choosing 30000 warns and 60000 does not.
	 */
	private static final int LOW_REFRESH_TRIGGER = 30000; //ms

	/**
	 * Raised only around the updateSettings call in onCreate; while it is true
	 * onSharedPreferenceChanged neither warns nor redraws.
	 */
	private static boolean gisUpdating = false;
	//input fields
	private Class_Preferences sharedPreferences;

	//other
	private Class_TempSensor ts;
	/**
	 * True when the intent that opened the screen carried data type 1; makeWidgetAndFinish uses it
	 * to decide whether Service_RealTime must be stopped.
	 */
	private boolean prevRealTime;



	public void onCreate(Bundle icicle) {
		// The preferences must exist before updateSettings runs, so they are created ahead of
		// super.onCreate.
		sharedPreferences = Class_Preferences.create(this);		

		Intent myIntent = getIntent();
		// The fallback 50 can never equal 1, so a missing data type counts as not real-time.
		if (myIntent.hasExtra(Widget_Gauges_Helper.EXTRA_GAUGE_DATA_TYPE) && myIntent.getIntExtra(Widget_Gauges_Helper.EXTRA_GAUGE_DATA_TYPE, 50) == 1) prevRealTime = true;
		else prevRealTime = false;
		
		//Update preferences with previous widget settings
		gisUpdating = true;
		// Seeding happens before addPreferencesFromResource so the list opens with this widget's
		// values rather than whatever the shared preferences last held.
		updateSettings(myIntent);
		gisUpdating = false;

		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.gauge_widget_preferences);
		ts = new Class_TempSensor(this);

		try{
			// The listener is registered only after seeding, so the writes from updateSettings
			// reach no listener of this instance. A failure to register is ignored and leaves
			// warnings and redraws off.
			Class_Preferences.get(this).registerOnSharedPreferenceChangeListener(this);  
		}catch(Exception e){
		}

		//Widget set up BEGIN
		appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		Bundle extras = myIntent.getExtras();
		if(extras != null){
			// Without extras, or without the id extra, appWidgetId stays INVALID_APPWIDGET_ID.
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		frValue = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The result is set to cancelled up front, so leaving by Back or any other path than OK
		// reports a cancelled configuration to the widget host.
		setResult(RESULT_CANCELED, frValue);

		if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
			Log.e(TAG, "Invalid widget id, exiting.");
			// finish only schedules the close; the rest of onCreate still runs.
			finish();
		}

		//Widget set up end

		preview = new ImageView(this);

		LinearLayout previewWrapper = new LinearLayout(this);
		previewWrapper.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		previewWrapper.setGravity(Gravity.CENTER);
		previewWrapper.addView(preview);
		// The footer is added with a placeholder data object and as not selectable, so tapping the
		// preview does nothing.
		getListView().addFooterView(previewWrapper, new Object(), false);

		// On devices without the CPU sensor the data-type list gets entries and values that leave
		// out the CPU choice.
		if (!ts.tazSensorAvailable()) {
			ListPreference lp =(ListPreference) getPreferenceManager().findPreference(getString(R.string.gdatatype_key));
			lp.setEntries(R.array.gdatatypenocpu_display);
			lp.setEntryValues(R.array.gdatatypenocpu_values);
		}
		
		drawPreview();
	}

	@Override
	protected void onDestroy() {
		try{
			Class_Preferences.get(this).unregisterOnSharedPreferenceChangeListener(this);  
		}catch(Exception e){
		}
		super.onDestroy();
	}

	/**
	 * Only the OK preference leads to makeWidgetAndFinish; every click still goes to the
	 * superclass handling.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (getString(R.string.gok_key).equals(preference.getKey())) {
			makeWidgetAndFinish();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		if (!gisUpdating) {
			if (getString(R.string.widgetrefresh_key).equals(key)) {
				// A missing value falls back to 10000000, which is above the trigger and never
				// warns. For example, a stored "15000" parses to 15000, which is at most 30000 and
				// shows the warning. A non-numeric value makes parseInt throw.
				if (Integer.parseInt(sharedPreferences.getString(key, "10000000")) <= LOW_REFRESH_TRIGGER) alertUser(getString(R.string.widgetlowrefreshchosen));
			}
			else if (getString(R.string.gdatatype_key).equals(key)) {
				// Data type "1" is the real-time choice and gets its own warning.
				if (sharedPreferences.getString(key, "").equals("1")) alertUser(getString(R.string.widgetrealtimechosen));
			}

			// The preview is redrawn after any key change, including keys neither branch checks.
			drawPreview();
		}
	}


	/**
	 * Shows a one-button notice whose OK only closes it; a BadTokenException from showing it
	 * without a usable window is caught and logged.
	 */
	private void alertUser(String txt) {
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
			Log.e(TAG,"Android has a bug...");
		}
	}


	private void makeWidgetAndFinish() {
		// The current preferences are written onto frValue, which already carries the widget id
		// from onCreate.
		frValue = packIntent(frValue, appWidgetId);

		//Cleanup
		if (frValue.getIntExtra(Widget_Gauges_Helper.EXTRA_GAUGE_DATA_TYPE, 50) != 1 && prevRealTime) {
			// packIntent has just written the data type, so the fallback 50 is not reached. The
			// service is stopped only when a real-time widget moves to another data type.
			stopService(new Intent(this, Service_RealTime.class));
		}

		//Alarm code
		Intent alarmIntent = new Intent(frValue);
		// The copy keeps frValue's extras and gets the force-update action, so
		// Widget_Alarm_Manager can cancel this widget's alarm from the same extras and action.
		alarmIntent.setAction(Widget_Gauges_Helper.ACTIONFORCEUPDATEWIDGET);
		Log.d(TAG, "Cancelling Alarm");

		Widget_Alarm_Manager.cancelGaugeWidgetAlarm(this, alarmIntent);

		//Begin "DATABASE"
		Widget_Info_Database wid = new Widget_Info_Database(this);
		// Removing before adding leaves a single row for this id when an existing widget is
		// reconfigured; the last argument is passed as 0.
		wid.removeFromList(appWidgetId);
		wid.addToList(appWidgetId, 
				Widget_Gauges_Helper.getIntentStyle(frValue),
				Widget_Gauges_Helper.getIntentDataType(frValue),
				Widget_Gauges_Helper.getIntentTempFormat(frValue),
				Widget_Gauges_Helper.getRefreshInterval(frValue), 
				0);
		//end "DATABASE"

		//Now we kick off a first update.
		Intent widgetIntent = new Intent(frValue);
		// The init-update action asks for a first draw at once; a failing broadcast is ignored so
		// the result below is still set.
		widgetIntent.setAction(Widget_Gauges_Helper.ACTIONFORCEINITUPDATEWIDGET);
		try {
			sendBroadcast(widgetIntent);
		}catch (Exception e) {
		}
		// RESULT_OK with the same intent replaces the cancelled result set in onCreate.
		setResult(RESULT_OK, frValue);
		this.finish();
	}

	/**
	 * Writes the current widget preferences into the given Intent.
	 * @param myIntent intent to fill
	 * @return the same intent, now carrying the widget settings
	 */
	private Intent packIntent(Intent myIntent,int uniqueId) {
		//Set defaults to equal preferences or defaults
		int refreshInterval = Integer.parseInt(sharedPreferences.getString(R.string.widgetrefresh_key, getString(R.string.widgetrefresh_default)));
		// Each value comes from its preference or its resource default; data type, style and
		// refresh must be numeric strings or parseInt throws.
		int dType = Integer.parseInt(sharedPreferences.getString(R.string.gdatatype_key, getString(R.string.gdatatype_default)));
		int tformat;
		// The format is stored as "c" or "f" and sent as 0 or 1: "f" gives 1 and anything else 0,
		// the reverse of the mapping in updateSettings.
		if (sharedPreferences.getString(R.string.gtempformat_key, getString(R.string.gtempformat_default)).equals("f")) tformat = 1;
		else tformat = 0;
		int gstyle = Integer.parseInt(sharedPreferences.getString(R.string.gaugestyle_key, getString(R.string.gaugestyle_default)));

		//Write the intent info into the passed intent.
		myIntent.putExtra(Widget_Gauges_Helper.EXTRA_GAUGE_DATA_TYPE, dType);
		// putExtra replaces any earlier values under these keys, so a reconfigured widget's old
		// settings are overwritten.
		myIntent.putExtra(Widget_Gauges_Helper.EXTRA_GAUGE_REFRESH_INTERVAL, refreshInterval);
		myIntent.putExtra(Widget_Gauges_Helper.EXTRA_GAUGE_STYLE, gstyle);
		myIntent.putExtra(Widget_Gauges_Helper.EXTRA_GAUGE_TEMP_FORMAT, tformat);
		return myIntent;
	}

	/**
	 * It touches a view, so it must run on the UI thread; drawPreview reaches it through a Handler
	 * post.
	 */
	private void gSetImageBitmap(final Bitmap b) {
		preview.setImageBitmap(b);
	}

	private void drawPreview() {
		// The Handler binds to the calling thread's looper, the UI thread for both callers, so the
		// posted runnable may set the image.
		final Handler updateHandler = new Handler();
		final Activity_Gauge_Settings settings = this;
		// Preference reads and bitmap rendering run off the UI thread. Each call starts its own
		// thread, and the preview keeps whichever bitmap is posted last.
		Thread gaugeUpdateThread = new Thread() {
			public void run() {
				//Populate settings
				int dtype = Integer.parseInt(sharedPreferences.getString(settings.getString(R.string.gdatatype_key), settings.getString(R.string.gdatatype_default)));
				int tformat;
				if (sharedPreferences.getString(R.string.gtempformat_key, settings.getString(R.string.gtempformat_default)).equals("f")) tformat = 1;
				else tformat = 0;
				int gstyle = Integer.parseInt(sharedPreferences.getString(settings.getString(R.string.gaugestyle_key), settings.getString(R.string.gaugestyle_default)));

				Class_Gauge_Bitmap gv = new Class_Gauge_Bitmap(Activity_Gauge_Settings.this);

				// For example, the result is a 201 by 231 pixel gauge showing 20 degrees Celsius
				// in the chosen style, data type and format.
				final Bitmap bmap = gv.getBitmap(PREVIEW_WIDTH, PREVIEW_HEIGHT, 
						PREVIEW_TEMP, gstyle, dtype, tformat);

				updateHandler.post(new Runnable() {
					public void run() {
						settings.gSetImageBitmap(bmap);
					}
				});
			}
		};
		gaugeUpdateThread.start();
	}

	/**
	 * Updates this activity's settings as per Intent's
	 * previous preferences, if the intent carries a full set of them.
	 */
	private void updateSettings(Intent myIntent) {
		// Only an intent that isFullIntent accepts is copied; otherwise the preferences keep their
		// stored values.
		if (Widget_Gauges_Helper.isFullIntent(myIntent)) {
			//update with old Intent values 
			SharedPreferences.Editor spe = sharedPreferences.edit();

			// The list preferences hold strings, so each int extra is stored as its decimal text
			// (style 2 becomes "2"); each put is committed at once.
			spe.putString(getString(R.string.gaugestyle_key), String.valueOf(myIntent.getIntExtra(Widget_Gauges_Helper.EXTRA_GAUGE_STYLE, 0))).commit();
			spe.putString(getString(R.string.gdatatype_key), String.valueOf(myIntent.getIntExtra(Widget_Gauges_Helper.EXTRA_GAUGE_DATA_TYPE, 0))).commit();
			spe.putString(getString(R.string.widgetrefresh_key), String.valueOf(myIntent.getIntExtra(Widget_Gauges_Helper.EXTRA_GAUGE_REFRESH_INTERVAL, 60000))).commit();
			// Format 0 becomes "c" and any other number becomes "f".
			String tempFormatValue = myIntent.getIntExtra(Widget_Gauges_Helper.EXTRA_GAUGE_TEMP_FORMAT, 0) == 0 ? "c" : "f";
			spe.putString(getString(R.string.gtempformat_key), tempFormatValue).commit();
		}
	}
}
