/*
 * Adds About, Settings and Kill items to an options menu, each with a system icon, and wires their
 * clicks to start Activity_About or Activity_Settings or to call killAll on the Activity_Main
 * passed in.
 */
package org.alnevio.apps.tempmonitor;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

public class Class_MenuHelper {
	public static final int MENU_KILL = 999;
	public static final int MENU_SETTINGS = 998;
	public static final int MENU_ABOUT = 997;

	public static void createSettingsMenu(final Activity_Main context, Menu menu) {
		// Each item's order equals its id, so the menu lists About (997), Settings (998) and Kill
		// (999) by order value; each listener returns true to mark the click handled.
		MenuItem aitem = menu.add(0, MENU_ABOUT, MENU_ABOUT, context.getString(R.string.menu_about));
		MenuItem sitem = menu.add(0, MENU_SETTINGS, MENU_SETTINGS, context.getString(R.string.menu_settings));
		MenuItem kitem = menu.add(0, MENU_KILL, MENU_KILL, context.getString(R.string.menu_kill));
		aitem.setIcon(android.R.drawable.ic_menu_info_details);
		kitem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		sitem.setIcon(android.R.drawable.ic_menu_preferences);

		sitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				context.startActivity(new Intent(context, Activity_Settings.class));
				return true;
			}
		});

		aitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				context.startActivity(new Intent(context,
						Activity_About.class));
				return true;
			}
		});

		kitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				context.killAll();
				return true;
			}
		});
	}

}
