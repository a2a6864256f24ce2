/*
 * Launches Activity_Main through Host after writing sysfs readings, adding a sensor or storing
 * preferences, and then reads its text views. tick moves Robolectric's clock forward by one
 * refresh interval, so a reading written after launch only shows once it has run. The tests cover
 * the battery file, the hardware sensor, waiting for the sensor, no source at all, and the CPU
 * fields, which show only with both the thermal file and the option.
 */
package org.alnevio.apps.tempmonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Host {

	static String text(Activity_Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static void tick() {
		// Static_Common.update_int is read at call time, and idleFor runs every task due within
		// that many milliseconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Static_Common.update_int));
	}

	@Test
	public void opensAsLauncherAndShowsBatteryReadingInBothUnits() throws Exception {
		// The battery file holds tenths of a degree: 345 is 34.5, shown as 35°C, and 95°F is 35°C
		// converted.
		write(BATTERY, "345");
		Activity_Main main = launch();
		assertEquals("35°C", text(main, R.id.celSlot));
		assertEquals("95°F", text(main, R.id.farenSlot));
		assertEquals(app.getString(R.string.batsensor), text(main, R.id.status));
		assertEquals("Name: Battery\nVendor: Battery file", text(main, R.id.info));
	}

	@Test
	public void refreshesEverySecond() throws Exception {
		write(BATTERY, "345");
		Activity_Main main = launch();
		write(BATTERY, "412");
		tick();
		// 41.2 shows as 41°C and 105°F, which is the 105.8 of 41°C with its fraction dropped.
		assertEquals("41°C", text(main, R.id.celSlot));
		assertEquals("105°F", text(main, R.id.farenSlot));
	}

	@Test
	public void showsTheRealTimeSensorReadingAndItsDetails() {
		addSensor("Thermo");
		Activity_Main main = launch();
		// The sensor reading reaches the screen on the next refresh, hence the tick. 36.6 shows as
		// 37°C.
		sense(36.6f);
		tick();
		assertEquals("37°C", text(main, R.id.celSlot));
		assertEquals("98°F", text(main, R.id.farenSlot));
		assertEquals(app.getString(R.string.sensor_listening) + "\nThermo", text(main, R.id.status));
		// Type 7 is Sensor.TYPE_TEMPERATURE; the vendor, version and range come from
		// Host.addSensor.
		assertEquals("Name: Thermo\nVendor: Robolectric\nVersion: 1, Type: 7\nRange: 100.0", text(main, R.id.info));
	}

	@Test
	public void showsTheBatteryWhileTheSensorHasNoReadingYet() throws Exception {
		// The sensor is present but has sent nothing yet, so the battery value fills in under the
		// waiting status.
		write(BATTERY, "412");
		addSensor("Thermo");
		Activity_Main main = launch();
		assertEquals("41°C", text(main, R.id.celSlot));
		assertEquals(app.getString(R.string.waitbatsensor), text(main, R.id.status));
	}

	@Test
	public void saysSoWhenThereIsNoSource() {
		Activity_Main main = launch();
		assertEquals(app.getString(R.string.sensor_nosensor), text(main, R.id.status));
		assertEquals(app.getString(R.string.celciusDef), text(main, R.id.celSlot));
	}

	@Test
	public void showsTheCpuReadingWhenChosenAndThermalFileExists() throws Exception {
		write(CPU, "45000");
		pref(R.string.dotaz_key, true);
		Activity_Main main = launch();
		assertEquals(View.VISIBLE, main.findViewById(R.id.taz_info).getVisibility());
		assertEquals("45°C", text(main, R.id.tazCelSlot));
		assertEquals("113°F", text(main, R.id.tazFarenSlot));
		assertEquals(app.getString(R.string.sensor_listening) + "\nCPU", text(main, R.id.taz_status));
	}

	@Test
	public void hidesTheCpuFieldsWithoutTheFileOrTheOption() throws Exception {
		// Two launches: the first has the option on but no file, the second has the file but the
		// option off. The CPU views must be GONE, not just invisible.
		pref(R.string.dotaz_key, true);
		Activity_Main noFile = launch();
		write(CPU, "45000");
		pref(R.string.dotaz_key, false);
		Activity_Main optionOff = launch();
		for (Activity_Main main : new Activity_Main[] {noFile, optionOff}) {
			for (int id : new int[] {R.id.taz_status, R.id.tazCelSlot, R.id.tazFarenSlot, R.id.taz_info}) {
				assertEquals(View.GONE, main.findViewById(id).getVisibility());
			}
		}
	}
}
