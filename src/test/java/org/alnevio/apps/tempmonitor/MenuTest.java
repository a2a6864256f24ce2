/*
 * Builds Activity_Main, fills a MenuBuilder through its onCreateOptionsMenu, and fires items by
 * their Class_MenuHelper ids with performIdentifierAction. The About and Settings tests check the
 * activity each item starts. The Kill test checks that the notifier service is gone, the screen
 * finishes, and its refresh no longer updates the reading.
 */
package org.alnevio.apps.tempmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's options menu, on the platform's own menu as the window builds it. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends Host {
	Activity_Main main;
	MenuBuilder menu;

	@Before
	public void openMenu() {
		main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		menu = new MenuBuilder(main);
		// The menu is filled directly, without opening it through a window.
		main.onCreateOptionsMenu(menu);
	}

	@Test
	public void listsAboutSettingsKill() {
		assertEquals(3, menu.size());
		assertEquals("About", menu.getItem(0).getTitle());
		assertEquals("Settings", menu.getItem(1).getTitle());
		assertEquals("Kill", menu.getItem(2).getTitle());
	}

	@Test
	public void aboutOpensTheAboutScreenShowingItsText() {
		menu.performIdentifierAction(Class_MenuHelper.MENU_ABOUT, 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Activity_About.class.getName(), started.getComponent().getClassName());
		Activity_About about = Robolectric.buildActivity(Activity_About.class, started).setup().get();
		// The content frame's first child is the about layout's root; its second child is the text
		// view.
		ViewGroup layout = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.about_text), ((TextView) layout.getChildAt(1)).getText().toString());
	}

	@Test
	public void settingsOpensTheSettingsScreen() {
		menu.performIdentifierAction(Class_MenuHelper.MENU_SETTINGS, 0);
		assertEquals(Activity_Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void killStopsNotifierRefreshAndScreen() throws Exception {
		write(BATTERY, "345");
		pref(R.string.enable_key, true);
		// Built again after the preferences are stored, so the new screen starts the notifier;
		// main and menu now refer to this second activity.
		openMenu();
		host();
		assertNotNull(service(Service_Notifier.class));
		menu.performIdentifierAction(Class_MenuHelper.MENU_KILL, 0);
		host();
		// service returns null once host has destroyed the notifier.
		assertEquals(null, service(Service_Notifier.class));
		assertTrue(main.isFinishing());
		write(BATTERY, "412");
		MainScreenTest.tick();
		// After Kill, 41.2 is written and a tick passes, but 35°C stays, so the refresh has
		// stopped.
		assertEquals("35°C", MainScreenTest.text(main, R.id.celSlot));
	}
}
