package org.alnevio.apps.tempmonitor;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen, opened from the main screen's menu.
 */
public class Activity_About extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
