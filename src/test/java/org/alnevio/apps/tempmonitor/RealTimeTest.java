/*
 * Checks the real-time service that reads a temperature sensor: each sensor event sets the shared
 * static reading, and screen-off clears that reading and unregisters the service until screen-on
 * registers it again.
 */
package org.alnevio.apps.tempmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealTimeTest extends Host {
	Service_RealTime service;

	/**
	 * The sensor is added before the service is started, so it already exists when the service is
	 * created.
	 */
	@Before
	public void startService() {
		addSensor("Thermo");
		app.startService(new Intent(app, Service_RealTime.class));
		host();
		service = service(Service_RealTime.class);
	}

	@Test
	public void aSensorEventSetsTheReading() {
		sense(30.5f);
		assertEquals(30.5f, Service_RealTime.tempC, 0f);
		assertTrue(Service_RealTime.hasTemp());
	}

	@Test
	public void screenOffClearsTheReadingAndDropsTheListenerUntilScreenOn() {
		sense(30.5f);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertEquals(0f, Service_RealTime.tempC, 0f);
		// Screen-on alone must bring the listener back; no new start of the service is sent.
		assertFalse(shadowOf(sensorManager()).hasListener(service));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertTrue(shadowOf(sensorManager()).hasListener(service));
		sense(31f);
		assertEquals(31f, Service_RealTime.tempC, 0f);
	}
}
