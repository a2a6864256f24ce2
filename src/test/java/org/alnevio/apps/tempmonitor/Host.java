package org.alnevio.apps.tempmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Xml;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * Test helper: the device's files on the stubs/sysfs stand-in, the hardware sensor on Robolectric's
 * ShadowSensorManager, and the host's part in running the services that the app starts and stops.
 */
public abstract class Host {
	static final String BATTERY = "/sys/class/power_supply/battery/temp";
	static final String CPU = "/sys/devices/virtual/thermal/thermal_zone0/temp";
	/** The second paths that Class_TempSensor probes, each listed before the zone0 one. */
	static final String BATTERY_2 = "/sys/class/power_supply/battery/batt_temp";
	static final String CPU_2 = "/sys/devices/virtual/thermal/thermal_zone1/temp";

	Application app;
	Sensor sensor;
	final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
	private int widgets;
	/** What host() did, as "create Name" and "destroy Name", oldest first. */
	final List<String> hosted = new ArrayList<>();

	@Before
	public void freshDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		clearFiles();
		// The app's statics outlive a test in Robolectric's sandbox; a new process starts from these.
		Static_Preferences.enabled = true; Static_Preferences.onboot = true;
		Static_Preferences.format = "c"; Static_Preferences.refresh = 2000;
		Static_Preferences.color = "red"; Static_Preferences.minTemp = 0;
		Static_Preferences.dotaz = false; Static_Preferences.nottaz = false;
		Static_Preferences.dorange = false; Static_Preferences.range = "x";
		Static_Preferences.lowend = "green"; Static_Preferences.highend = "red";
		Static_Preferences.forcesys = false; Static_Preferences.showRefresh = false;
		Static_Common.lowend = 0; Static_Common.highend = 0; Static_Common.screenOn = true;
		Service_RealTime.tempC = 0;
		ReflectionHelpers.setStaticField(Service_RealTime.class, "hasSensor", false);
	}

	/** Each test starts on a device with neither a battery nor a thermal reading. */
	void clearFiles() throws IOException {
		for (String f : new String[] {BATTERY, BATTERY_2, CPU, CPU_2}) write(f, null);
	}

	/** Writes a sysfs reading, or removes the file when value is null. */
	static void write(String path, String value) throws IOException {
		File f = new File(path);
		if (value == null) { f.delete(); return; }
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) { w.write(value + "\n"); }
	}

	/** Stores a preference, booleans for checkboxes and strings for lists, as the settings screens do. */
	void pref(int key, Object value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		if (value instanceof Boolean) e.putBoolean(app.getString(key), (Boolean) value);
		else e.putString(app.getString(key), (String) value);
		e.commit();
	}

	/** Adds a hardware temperature sensor, as a device that has one. */
	Sensor addSensor(String name) {
		sensor = ShadowSensor.newInstance(Sensor.TYPE_TEMPERATURE);
		shadowOf(sensor).setName(name);
		shadowOf(sensor).setMaximumRange(100f);
		ReflectionHelpers.setField(sensor, "mVendor", "Robolectric");
		ReflectionHelpers.setField(sensor, "mVersion", 1);
		shadowOf(sensorManager()).addSensor(sensor);
		return sensor;
	}

	/** The sensor hardware reports a reading to its listeners. */
	void sense(float celsius) {
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {celsius}).setTimestamp(1).build());
		idle();
	}

	SensorManager sensorManager() {
		return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	}

	/** Binds a new widget of the provider as the launcher does, with the provider's xml info. */
	int bindWidget(Class<?> provider, int infoXml) throws Exception {
		XmlResourceParser p = app.getResources().getXml(infoXml);
		while (p.next() != XmlPullParser.START_TAG) { }
		TypedArray a = app.obtainStyledAttributes(Xml.asAttributeSet(p), new int[] {android.R.attr.minWidth,
				android.R.attr.minHeight, android.R.attr.initialLayout, android.R.attr.configure});
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		info.minWidth = a.getDimensionPixelSize(0, 0);
		info.minHeight = a.getDimensionPixelSize(1, 0);
		info.initialLayout = a.getResourceId(2, 0);
		info.configure = new ComponentName(app, a.getString(3));
		a.recycle();
		ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
		awm.addInstalledProvider(info);
		int id = ++widgets;
		awm.bindAppWidgetId(id, info.provider);
		return id;
	}

	/** Starts Activity_Main as the launcher does, and runs the services it asks for. */
	Activity_Main launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class, launcher).setup().get();
		host();
		return main;
	}

	/** The notifier's notification, or null when none is posted. */
	Notification posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The host's part: stops the services asked to stop or that stopped themselves, creates the
	 * ones asked to start (or hands a running one the new start), until nothing is pending.
	 */
	void host() {
		ShadowApplication sa = shadowOf(app);
		boolean busy = true;
		int startId = 1;
		while (busy) {
			busy = false;
			idle();
			for (Intent i; (i = sa.getNextStoppedService()) != null; ) {
				ServiceController<? extends Service> c = running.remove(i.getComponent());
				if (c != null) { destroy(c); busy = true; }
			}
			for (ComponentName n : new HashSet<>(running.keySet())) {
				if (shadowOf(running.get(n).get()).isStoppedBySelf()) { destroy(running.remove(n)); busy = true; }
			}
			for (Intent i; (i = sa.getNextStartedService()) != null; busy = true) {
				ServiceController<? extends Service> c = running.get(i.getComponent());
				if (c == null) {
					c = Robolectric.buildService(serviceClass(i), i).create();
					running.put(i.getComponent(), c);
					hosted.add("create " + c.get().getClass().getSimpleName());
				}
				c.withIntent(i).startCommand(0, startId++);
			}
		}
	}

	private void destroy(ServiceController<? extends Service> c) {
		c.destroy();
		hosted.add("destroy " + c.get().getClass().getSimpleName());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent i) {
		try {
			return (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = running.get(new ComponentName(app, cls));
		return c == null ? null : (T) c.get();
	}

	/**
	 * Lets the app's worker threads (drawing, widget broadcasts) finish, delivering what they post
	 * to the main thread, and runs the services they start. A worker can start and end within one
	 * round, so the wait also goes on until the main looper has nothing queued.
	 */
	void settle() throws InterruptedException {
		// Robolectric's clock stands still, so the wait is counted in rounds: 10 s at most.
		for (int round = 0; round < 500; round++) {
			host();
			if (!workerAlive() && shadowOf(Looper.getMainLooper()).isIdle()) return;
			Thread.sleep(20);
		}
	}

	private static boolean workerAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && t.getName().startsWith("Thread-")) return true;
		}
		return false;
	}
}
