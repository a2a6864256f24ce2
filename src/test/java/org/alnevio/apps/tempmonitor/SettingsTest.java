/*
 * Exercises the settings screen against a running notifier. Each change of a checkbox or list must
 * reach the static preference values and, where it applies, restart the notifier. The thermal-zone
 * options with no CPU file and the forcesys switch answer with an alert or a toast instead. The
 * hosted log of service events is read and cleared to see what a single change did.
 */
package org.alnevio.apps.tempmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Host {
	Activity_Settings settings;

	@Before
	public void openSettings() throws Exception {
		// The battery file is written before the notifier starts. Clearing hosted after setup
		// leaves only the events caused by each test's own changes.
		write(BATTERY, "345");
		settings = Robolectric.buildActivity(Activity_Settings.class).setup().get();
		Static_Common.startNotifier(app);
		host();
		hosted.clear();
	}

	/**
	 * findPreference on the activity is deprecated, hence the suppression; the cast fails if the
	 * key names another preference type.
	 */
	@SuppressWarnings("deprecation")
	CheckBoxPreference checkbox(int key) {
		return (CheckBoxPreference) settings.findPreference(app.getString(key));
	}

	@SuppressWarnings("deprecation")
	ListPreference list(int key) {
		return (ListPreference) settings.findPreference(app.getString(key));
	}

	/** Whether the host stopped the notifier and started it again since the last look. */
	boolean notifierRestarted() {
		host();
		boolean restarted = hosted.equals(Arrays.asList("destroy Service_Notifier", "create Service_Notifier"));
		hosted.clear();
		return restarted;
	}

	@Test
	public void aCheckboxAndAListLandInThePreferencesAndRestartTheNotifier() {
		checkbox(R.string.showrefresh_key).setChecked(true);
		assertTrue(Static_Preferences.showRefresh);
		assertTrue(notifierRestarted());
		list(R.string.format_key).setValue("f");
		assertEquals("f", Static_Preferences.format);
		assertTrue(notifierRestarted());
		// The icon moves from stat_cred_35 at start to stat_fred_95, which is the 35 reading shown
		// in Fahrenheit (35 × 9 / 5 + 32 = 95).
		assertEquals(R.drawable.stat_fred_95, posted().icon);
	}

	@Test
	public void aValueCommittedThroughTheWrapperUnderItsKeyTextIsApplied() {
		Class_Preferences.create(app).putString("format", "f").commit();
		assertEquals("f", Static_Preferences.format);
		assertTrue(notifierRestarted());
	}

	@Test
	public void theCpuOptionsWithoutAThermalFileOnlyAlert() {
		// No CPU file is written here, so turning on either option only shows the notaz alert and
		// leaves the value false.
		checkbox(R.string.dotaz_key).setChecked(true);
		assertEquals(app.getString(R.string.notaz), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(Static_Preferences.dotaz);
		// Reset so the next check sees the second option's dialog, not the first one still
		// returned as the latest.
		ShadowAlertDialog.reset();
		checkbox(R.string.nottaz_key).setChecked(true);
		assertEquals(app.getString(R.string.notaz), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(Static_Preferences.nottaz);
		assertFalse(notifierRestarted());
	}

	@Test
	public void forcesysOnShowsItsToastAndOffItsDialog() {
		checkbox(R.string.forcesys_key).setChecked(true);
		assertEquals(app.getString(R.string.forcesys_on), ShadowToast.getTextOfLatestToast());
		assertTrue(Static_Preferences.forcesys);
		assertTrue(notifierRestarted());
		checkbox(R.string.forcesys_key).setChecked(false);
		assertFalse(Static_Preferences.forcesys);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.realtimenotavailable), shadowOf(dialog).getMessage());
		// Confirming the dialog keeps forcesys off.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(Static_Preferences.forcesys);
	}

	@Test
	public void switchingTheNotificationOffStopsItAndRemovesIt() {
		assertEquals(R.drawable.stat_cred_35, posted().icon);
		checkbox(R.string.enable_key).setChecked(false);
		host();
		assertFalse(Static_Preferences.enabled);
		assertNull(service(Service_Notifier.class));
		assertNull(posted());
	}
}
