/*
 * Runs on every broadcast it receives, without checking the action. Starts the temperature
 * notifier only when both the on-boot and enable preferences are true, then always asks
 * Widget_Reset to update widgets with the two delay constants.
 */
package org.alnevio.apps.tempmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver_OnReboot extends BroadcastReceiver {
	private final int REBOOT_WIDGET_UPDATE_DELAY = 1000;
	private final int DELAY_BETWEEN_WIDGET_UPDATES = 500;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		Class_Preferences prefs = Class_Preferences.create(context);
		if (prefs.getBoolean(context.getString(R.string.onboot_key), false) && prefs.getBoolean(context.getString(R.string.enable_key), false)) Static_Common.startNotifier(context);
        
        Widget_Reset.updateAllWidgets(context, DELAY_BETWEEN_WIDGET_UPDATES, REBOOT_WIDGET_UPDATE_DELAY);
    }
}
