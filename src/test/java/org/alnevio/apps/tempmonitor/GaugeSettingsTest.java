/*
 * Drives Activity_Gauge_Settings as the host does for the widget that bind() sets up before each
 * test. open builds the configure intent from the component named in the provider's info, runs the
 * activity through setup, and then settles its worker threads. list finds a ListPreference by the
 * text of its key resource, and ok taps the last preference and captures the broadcast that tap
 * sent. The tests cover the preview footer, the data type choices with and without a thermal file,
 * the two warning dialogs, prefilling from a widget's extras, the database row written on OK, and
 * the result returned for each way out.
 */
package org.alnevio.apps.tempmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The gauge widget's configuration, opened by the host for a newly bound widget. */
@RunWith(RobolectricTestRunner.class)
public class GaugeSettingsTest extends Host {
	int widget;

	@Before
	public void bind() throws Exception {
		widget = bindWidget(Widget_Gauges_2_2.class, R.xml.gauges_widget_info_2_2);
	}

	/** Opens the configuration the way the host does after binding, with any extra settings. */
	Activity_Gauge_Settings open(Intent extras) throws Exception {
		// The widget id is put after the extras, so the bound id wins over any id the extras
		// carry.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setComponent(AppWidgetManager.getInstance(app).getAppWidgetInfo(widget).configure)
				.putExtras(extras)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		// Preferences and the preview are built while the activity is created, so settle waits for
		// the drawing thread and delivers what it posts before any assertion runs.
		Activity_Gauge_Settings settings = Robolectric.buildActivity(Activity_Gauge_Settings.class, configure).setup().get();
		settle();
		return settings;
	}

	@SuppressWarnings("deprecation")
	static ListPreference list(Activity_Gauge_Settings settings, int key) {
		// Preference keys are string resources, so each one is looked up by its text.
		return (ListPreference) settings.findPreference(settings.getString(key));
	}

	/** Taps OK, the last preference of the list; returns the broadcast it sent, as sent. */
	Intent ok(Activity_Gauge_Settings settings) throws Exception {
		// Position 4 is the fifth and last of the five preferences, OK; the clicked view is not
		// needed and is passed as null.
		settings.getListView().performItemClick(null, 4, 4);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Broadcasts are listed oldest first, so the last one is the one the tap sent. It is
		// copied before settle runs its receivers, so the assertions see the action and extras as
		// they left the screen.
		Intent first = new Intent(sent.get(sent.size() - 1));
		settle();
		return first;
	}

	@Test
	public void showsThePreferencesAndAPreview() throws Exception {
		Activity_Gauge_Settings settings = open(new Intent());
		ListView lv = settings.getListView();
		// Five preferences, with the footer excluded from the count; the footer holds the preview.
		assertEquals(5, lv.getAdapter().getCount() - lv.getFooterViewsCount());
		// The adapter's last position is the footer; its first child is the ImageView showing the
		// preview bitmap.
		ViewGroup footer = (ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		BitmapDrawable preview = (BitmapDrawable) ((ImageView) footer.getChildAt(0)).getDrawable();
		assertEquals(Class_Gauge_Bitmap.GAUGE_MIN_CANV_W, preview.getBitmap().getWidth());
		// With no settings given, the preview is drawn in the simplicity style.
		assertTrue(shadowOf(preview.getBitmap()).getDescription().contains("drawable/gauge_bg_simplicity"));
	}

	@Test
	public void theDataTypeListDropsCpuWithoutAThermalFile() throws Exception {
		// The choices are read when the screen opens, so the second assertion needs a fresh open
		// after the thermal file exists.
		assertArrayEquals(app.getResources().getStringArray(R.array.gdatatypenocpu_values),
				list(open(new Intent()), R.string.gdatatype_key).getEntryValues());
		// A thermal reading of 45000 shows as 45°C on the main screen.
		write(CPU, "45000");
		assertArrayEquals(app.getResources().getStringArray(R.array.gdatatype_values),
				list(open(new Intent()), R.string.gdatatype_key).getEntryValues());
	}

	@Test
	public void aShortRefreshAndRealTimeAlert() throws Exception {
		Activity_Gauge_Settings settings = open(new Intent());
		list(settings, R.string.widgetrefresh_key).setValue("300000");
		// A refresh of 300000 raises no dialog; only the shorter 30000 brings the low-refresh
		// warning.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		list(settings, R.string.widgetrefresh_key).setValue("30000");
		assertEquals(app.getString(R.string.widgetlowrefreshchosen), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Choosing data type 1 brings up the real-time warning.
		list(settings, R.string.gdatatype_key).setValue("1");
		assertEquals(app.getString(R.string.widgetrealtimechosen), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void reopenedWithAWidgetsExtrasShowsItsSettings() throws Exception {
		// The extras carry a widget's saved settings, and the lists show them as strings, with the
		// unit as "f".
		Activity_Gauge_Settings settings = open(Widget_Gauges_Helper.getFullIntent("", widget, 2, 1, 1, 300000, 0));
		assertEquals("2", list(settings, R.string.gaugestyle_key).getValue());
		assertEquals("1", list(settings, R.string.gdatatype_key).getValue());
		assertEquals("f", list(settings, R.string.gtempformat_key).getValue());
		assertEquals("300000", list(settings, R.string.widgetrefresh_key).getValue());
	}

	@Test
	public void okStoresOneRowSendsTheFirstUpdateAndReturnsOk() throws Exception {
		Activity_Gauge_Settings settings = open(new Intent());
		list(settings, R.string.gaugestyle_key).setValue("3");
		Intent init = ok(settings);
		// A second OK for the same widget still leaves one row. That row keeps style 3 from the
		// first OK, with data type 2 and refresh 60000, neither of which is set in this test.
		ok(open(new Intent()));
		List<Map<String, Integer>> rows = new Widget_Info_Database(app).getIntValues();
		assertEquals(1, rows.size());
		assertEquals(widget, (int) rows.get(0).get(Widget_Info_Database.COLUMN_ID));
		assertEquals(3, (int) rows.get(0).get(Widget_Info_Database.COLUMN_STYLE));
		assertEquals(2, (int) rows.get(0).get(Widget_Info_Database.COLUMN_DATATYPE));
		assertEquals(60000, (int) rows.get(0).get(Widget_Info_Database.COLUMN_REFRESH_INT));
		// OK broadcasts a forced first update for this widget that carries the full set of extras.
		assertEquals(Widget_Gauges_Helper.ACTIONFORCEINITUPDATEWIDGET, init.getAction());
		assertEquals(widget, init.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(Widget_Gauges_Helper.isFullIntent(init));
		assertTrue(settings.isFinishing());
		// The result carries the widget id back to the host along with the chosen style.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(widget, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(3, shadowOf(settings).getResultIntent().getIntExtra(Widget_Gauges_Helper.EXTRA_GAUGE_STYLE, 0));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void okIsKnownByItsKeysText() throws Exception {
		Activity_Gauge_Settings settings = open(new Intent());
		// With the key renamed to the literal text "gok", the tap still finishes with OK, so OK is
		// matched by its key string.
		settings.findPreference(app.getString(R.string.gok_key)).setKey("gok");
		ok(settings);
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	public void leavingAnotherWayReturnsCanceled() throws Exception {
		Activity_Gauge_Settings settings = open(new Intent());
		// Back goes out without the OK tap, so the result stays canceled.
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
	}

	@Test
	public void withoutAWidgetIdItFinishes() throws Exception {
		// Built with no intent, the activity has no widget id, and it finishes on its own.
		Activity_Gauge_Settings settings = Robolectric.buildActivity(Activity_Gauge_Settings.class).setup().get();
		settle();
		assertTrue(settings.isFinishing());
	}
}
