package org.alnevio.apps.tempmonitor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Started by every gauge widget tick while a widget exists. Keeps Static_Common.screenOn in step
 * with the screen, and on screen-on redraws every widget, since ticks skip drawing while it is off.
 */
public class Widget_Screen_Service extends Service
{
	private BroadcastReceiver br;

	@Override
	public void onCreate() {
		super.onCreate();
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if( Intent.ACTION_SCREEN_ON.equals(intent.getAction()) ) {
					Static_Common.screenOn = true;
					Widget_Reset.updateAllWidgets(context, 0, 0);
				} else if( Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ) {
					Static_Common.screenOn = false;
				}
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(br, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(br);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
