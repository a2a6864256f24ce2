/*
 * On each broadcast, whatever its action, resets alarms and then updates widgets through
 * Widget_Reset, with both delay arguments zero.
 */
package org.alnevio.apps.tempmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver_Update extends BroadcastReceiver {
	
	// Set next Alarm and update all widget

	@Override
	public void onReceive(Context context, Intent intent) {
		Widget_Reset.resetAllAlarms(context);
		Widget_Reset.updateAllWidgets(context, 0, 0);
	}
}
