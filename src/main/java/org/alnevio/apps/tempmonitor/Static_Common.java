/*
 * Holds app-wide constants, the shared screenOn flag and small helpers for toasts, opening a URL
 * and starting or stopping Service_Notifier. All members are static, so any class in the process
 * reads and writes the same values.
 */
package org.alnevio.apps.tempmonitor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class Static_Common
{
	public static final int TAZREFRESH = 2500;
	public static final int SPLASH_TIME = 2500;
	public static final long EXPIRETIMEMILLIS = 0;
	public static final int what = 993;
	
	
	public static final int TEMP_ICON_MINC = 0;
	/**
	 * The Fahrenheit bounds match the Celsius ones through celciusToFaren: 0 gives 32 and 85 gives
	 * 85*9=765, 765/5=153, 153+32=185.
	 */
	public static final int TEMP_ICON_MINF = 32;
	public static final int TEMP_ICON_MAXC = 85;
	public static final int TEMP_ICON_MAXF = 185;
	
	public static final int WIDGET_44 = 0;
	public static final int WIDGET_33 = 1;
	public static final int WIDGET_22 = 2;
	public static final int WIDGET_11 = 3;
	
	public static int update_int = 1000;
	public static int lowend = 0;
	public static int highend = 0;
	
	/**
	 * Written by the screen receivers in Service_RealTime and Widget_Screen_Service. While false,
	 * gauge ticks skip redrawing but still reschedule.
	 */
	public static boolean screenOn = true;
	
	
	
	public static int celciusToFaren(int celcius)	{
        // Integer arithmetic truncates toward zero: 37 gives 333/5=66, plus 32 is 98; -1 gives
        // -9/5=-1, plus 32 is 31.
        return (celcius*9)/5+32;
    }
	
	
	public static void openURL(Context c, String url) {
		Intent urlI = new Intent(Intent.ACTION_VIEW);
		urlI.setData(Uri.parse(url));
		c.startActivity(urlI);
	}

	public static void alert(Context c, String txt) {
		Toast.makeText(c, txt, Toast.LENGTH_SHORT).show();
	}
	
	public static void alertLong(Context c, String txt) {
		Toast.makeText(c, txt, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Returns null when the start call throws, because the exception is swallowed and name keeps
	 * its initial value.
	 */
	public static ComponentName startNotifier(Context c) {
		ComponentName name = null;
		try {
			name = c.startService( new Intent(c, Service_Notifier.class) );
		} catch (Exception e) {}
		return name;
	}

	/**
	 * Returns false both when no running service was stopped and when stopService throws.
	 */
	public static boolean stopNotifier(Context c) {
		boolean stopped = false;
		try {
			stopped = c.stopService( new Intent(c, Service_Notifier.class) );
		} catch (Exception e) {}
		return stopped;
	}

}
