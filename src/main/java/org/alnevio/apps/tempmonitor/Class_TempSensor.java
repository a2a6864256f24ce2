/*
 * Finds temperature sources on the device and reads them. The Android temperature sensor is chosen
 * once in the constructor. A battery file and a second thermal file are each picked from a fixed
 * list of sysfs paths. The constructor probes both file lists, so batSensorAvailable and
 * tazSensorAvailable report results right after construction. Sensor readings arrive through
 * registered listeners, while file readings are pulled on demand through batTemp and tazTemp. The
 * descriptive getters fall back to string resources when no sensor was found.
 */
package org.alnevio.apps.tempmonitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Class_TempSensor {
	public static final int TEMP_TYPE_CPU = 0;
	public static final int TEMP_TYPE_BAT = 1;
	public static final int TEMP_TYPE_LOG = 2;
	
	private SensorManager sensorManager;
	private Sensor primarySensor;
	private String batTempFile;
	private String tazTempFile;
	private boolean sysTemp;
	private boolean tazTemp;
	private String cpuTempInfo;
	private Context context;
	
	Class_TempSensor(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		primarySensor = getPrimarySensor();
		
		getBatTemp();
		getTazTemp();
		
		this.context = context;
	}
	
	public boolean addListener(SensorEventListener listener, int rate) {
		// The Handler is created on the calling thread, so that thread needs a Looper, and sensor
		// events are delivered on it. Without a sensor nothing is registered and false is
		// returned.
		return sensorAvailable() ? sensorManager.registerListener(listener, primarySensor, rate, new Handler()) : false;
	}
	
	public void removeListener(SensorEventListener listener) {
		// Unregisters the listener from all sensors, not just the primary one.
		if (sensorAvailable()) sensorManager.unregisterListener(listener);
	}
	
	public boolean batSensorAvailable() {
		return sysTemp;
	}
	
	public boolean tazSensorAvailable() {
		return tazTemp;
	}
	
	public int batTemp() {
		return getBatTemp();
	}
	
	public int tazTemp() {
		return getTazTemp();
	}
	
	public boolean sensorAvailable() {
		return primarySensor != null;
	}
	
	public String getVendor() {
		return (primarySensor == null && sysTemp) ? context.getString(R.string.s_bat_vendor) : ((primarySensor == null) ? context.getString(R.string.s_unknown_vendor) : primarySensor.getVendor());
	}
	
	public String getTazVendor() {
		return context.getString(R.string.s_taz_vendor);
	}
	
	public String getSensorName() {
		return (primarySensor == null && sysTemp) ? context.getString(R.string.s_bat_name) : ((primarySensor == null) ? context.getString(R.string.s_unknown_name) : primarySensor.getName());
	}
	
	public String getTazSensorName() {
		return context.getString(R.string.s_taz_name);
	}
	
	public String getCPUSensorInfo() {
		if (this.cpuTempInfo == null) {
			String mFilePath = "/proc/cpuinfo";
			
			// Only the first 64 bytes are read, so the Processor line must start within them. The
			// match, or the unknown name, is cached in cpuTempInfo for later calls.
			String mFileData = getFileData(new File(mFilePath), 64);
			Pattern pName = Pattern.compile("^[\\s\\t]*Processor[\\s\\t]*:[\\s\\t]*(.*)$", Pattern.MULTILINE);
			Matcher mMatch = pName.matcher(mFileData);
		
			if (mMatch.find())
				this.cpuTempInfo = mMatch.group(1);
			else
				this.cpuTempInfo = context.getString(R.string.s_unknown_name);
		}

		return this.cpuTempInfo;
	}
	
	public int getVersion() {
		// Without a sensor the value is parsed from a string resource, which must hold a plain
		// integer or NumberFormatException is thrown. getPower and getMaxRange below do the same
		// and widen the result to float.
		return (primarySensor == null) ? Integer.parseInt(context.getString(R.string.s_unknown_version)) : primarySensor.getVersion();
	}
	
	public int getType() {
		return (primarySensor == null) ? Integer.parseInt(context.getString(R.string.s_unknown_type)) : primarySensor.getType();
	}
	
	public float getPower() {
		return (primarySensor == null) ? Integer.parseInt(context.getString(R.string.s_unknown_power)) : primarySensor.getPower();
	}
	
	public float getMaxRange() {
		return (primarySensor == null) ? Integer.parseInt(context.getString(R.string.s_unknown_range)) : primarySensor.getMaximumRange();
	}
	
	private Sensor getPrimarySensor() {
		Sensor def = null;
		try {
			// Falls back from the default TYPE_TEMPERATURE sensor to the first listed
			// TYPE_TEMPERATURE sensor, then to the first TYPE_AMBIENT_TEMPERATURE sensor. Any
			// exception along the way leaves null.
			def = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
			
			if (def == null) {
				List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_TEMPERATURE);
				
				if (sensors.size() > 0) {
					def = sensors.get(0);
				} else {
					sensors = sensorManager.getSensorList(Sensor.TYPE_AMBIENT_TEMPERATURE);
	
					if (sensors.size() > 0) {
						def = sensors.get(0);
					}
				}
			}
		} catch (Exception e) { def = null; }
		return def;
	}
	
	private int getBatTemp() {
		String fPath;
		String[] tempPaths = {"/sys/class/power_supply/battery/temp", "/sys/class/power_supply/battery/batt_temp", "/sys/devices/platform/sec-battery/power_supply/battery/batt_temp"};
		
		// A path counts only if the file exists and reads above zero; the first such path is kept.
		// If none qualifies, batTempFile stays null, so each later call scans the list again and
		// returns -1 when nothing is found.
		if (this.batTempFile == null) {
			for(int i = 0; i < tempPaths.length; i++) {
				fPath = tempPaths[i];
				File mFile = new File(fPath);
				
				if (mFile.exists() && getTempFromFile(mFile) > 0) {
					this.batTempFile = fPath;
					this.sysTemp = true;
					return getTempFromFile(mFile);
				}
			}
			this.sysTemp = false;
			return -1;
		}
		
		return getTempFromFile(new File(this.batTempFile));
	}
	
	private int getTazTemp() {
		String fPath;
		String[] tempPaths = {"/sys/devices/platform/omap/omap_temp_sensor.0/temperature", 
							  "/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp", 
							  "/sys/class/hwmon/hwmon0/device/temp1_input", 
							  "/sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/ext_temperature", 
							  "/sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/temperature",
						      "/sys/devices/platform/tegra-tsensor/tsensor_temperature",
						      "/sys/devices/virtual/thermal/thermal_zone1/temp",
						      "/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_cpu_temp",
						      "/sys/devices/virtual/thermal/thermal_zone0/temp",
						      "/sys/devices/virtual/thermal/thermal_zone1/temp"};
		// Same probing as getBatTemp, in list order over the thermal paths, setting tazTemp
		// instead of sysTemp.
		if (this.tazTempFile == null) {

			for(int i = 0; i < tempPaths.length; i++) {
				fPath = tempPaths[i];
				File mFile = new File(fPath);
			
				if (mFile.exists() && getTempFromFile(mFile) > 0) {
					this.tazTempFile = fPath;
					this.tazTemp = true;
					return getTempFromFile(new File(this.tazTempFile));
				}
			}
			this.tazTemp = false;
			return -1;
		}
		
		return getTempFromFile(new File(this.tazTempFile));
	}
	
	/**
	 * Reads at most byteLength bytes. Returns "" if the file is missing or reading fails.
	 */
	private String getFileData(File file, int byteLength) {
		try {
			if (!file.exists())
				return "";
			
			FileInputStream mData = new FileInputStream(file);
			byte[] mBuffer = new byte[byteLength];
			mData.read(mBuffer, 0, byteLength);
			mData.close();
			
			// The whole buffer becomes the string, so a short read leaves trailing zero characters
			// after the text.
			return new String(mBuffer);
		} catch (Exception ex) { }
		
		return "";
	}
	
	private int getTempFromFile(File file) {
		int temp;
		
		try {
			temp = -1;
			
			if (file.exists()) {
				FileInputStream stream = new FileInputStream(file);
				byte[] buffer = new byte[3];
				stream.read(buffer, 0, 3);
				stream.close();
				String text = new String(buffer);
				
				// A leading minus sign, a missing file or any parse failure outside the inner try
				// gives -1.
				if (!text.substring(0, 1).equals("-")) {
					// Only three bytes were read. The result is scaled by ten for each digit
					// beyond two. A file starting 345 gives rounder 10, and 34.5 rounds to 35. A
					// file holding 42 and a newline gives rounder 1, and the result is 42.
					int rounder = (int)Math.pow(10,String.valueOf(Integer.parseInt(text.replaceAll("[^0-9.]", ""))).length()-2);
					try { temp = Math.round(Float.parseFloat(text) / rounder); } catch (Exception e) { temp = Integer.parseInt(text); };
				}
				
			}
		} catch (Exception e) { temp = -1; }
		return temp;
	}
}
