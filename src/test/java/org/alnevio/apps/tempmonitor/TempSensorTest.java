/*
 * Pins down how battery and CPU temperature files are read: scaling by digit count, negative
 * values as no reading, the choice between two candidate paths, and closing each file after
 * reading.
 */
package org.alnevio.apps.tempmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reading rules that every screen, the notification and the widgets rest on. */
@RunWith(RobolectricTestRunner.class)
public class TempSensorTest extends Host {

	@Test
	public void readsThreeAndTwoDigitFilesAsWholeDegrees() throws Exception {
		// 345 reads as 35 and 35 stays 35, so a three-digit value is tenths of a degree rounded
		// (34.5 to 35), while the CPU's 45000 reads as 45.
		write(BATTERY, "345");
		assertEquals(35, new Class_TempSensor(app).batTemp());
		write(BATTERY, "35");
		assertEquals(35, new Class_TempSensor(app).batTemp());
		write(CPU, "45000");
		assertEquals(45, new Class_TempSensor(app).tazTemp());
	}

	@Test
	public void readsANegativeValueAsNoReading() throws Exception {
		write(BATTERY, "-5");
		Class_TempSensor ts = new Class_TempSensor(app);
		assertEquals(-1, ts.batTemp());
		assertFalse(ts.batSensorAvailable());
	}

	@Test
	public void takesTheFirstPathThatReadsAboveZero() throws Exception {
		write(BATTERY, "-5");
		write(BATTERY_2, "300");
		write(CPU, "45000");
		// CPU_2 at 0 is passed over for CPU's 45. Once CPU_2 holds 50000, a new sensor reads 50
		// even though CPU still holds 45000.
		write(CPU_2, "0");
		Class_TempSensor ts = new Class_TempSensor(app);
		assertEquals(30, ts.batTemp());
		assertEquals(45, ts.tazTemp());
		write(CPU_2, "50000");
		assertEquals(50, new Class_TempSensor(app).tazTemp());
	}

	@Test
	public void readingLeavesNoFileOpen() throws Exception {
		write(BATTERY, "345");
		Class_TempSensor ts = new Class_TempSensor(app);
		for (int i = 0; i < 20; i++) ts.batTemp();
		int open = 0;
		// Counts this process's descriptors that still point at the battery file after twenty
		// reads; links that vanish while being listed throw and are skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(BATTERY)) open++;
			} catch (IOException e) { }
		}
		assertEquals(0, open);
	}
}
