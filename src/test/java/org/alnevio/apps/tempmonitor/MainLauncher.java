package org.alnevio.apps.tempmonitor;

import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on its host: Activity_Main under Robolectric, on the files that stubs/sysfs wrote
 * and, when SENSOR_TEMP is set, a temperature sensor giving that reading; prints the main screen.
 * Not a test: run it with -Dtest=MainLauncher (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class MainLauncher extends Host {
	private static final int[] SCREEN = {R.id.taz_status, R.id.tazCelSlot, R.id.tazFarenSlot, R.id.taz_info,
			R.id.status, R.id.celSlot, R.id.farenSlot, R.id.info};

	@Override
	void clearFiles() {
		// The stand-in's files stay as stubs/sysfs wrote them.
	}

	@Test
	public void start() {
		String reading = System.getenv("SENSOR_TEMP");
		if (reading != null && !reading.isEmpty()) addSensor("Temperature sensor");
		Activity_Main main = launch();
		if (sensor != null) sense(Float.parseFloat(reading));
		// One refresh tick after the reading.
		MainScreenTest.tick();
		for (int id : SCREEN) {
			TextView v = (TextView) main.findViewById(id);
			if (v.getVisibility() == View.VISIBLE) System.out.println(v.getText());
		}
	}
}
