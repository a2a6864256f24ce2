/*
 * Wraps the app's default SharedPreferences. Reads call
 * PreferenceManager.getDefaultSharedPreferences afresh on each call. Every put and clear is
 * collected on one lazily created Editor and reaches storage only when commit is called. Each
 * getter and setter also has an overload taking a string resource id, which is turned into the key
 * through the stored Context and handed to the String-key version. Setters return this so calls
 * can be chained before commit.
 */
package org.alnevio.apps.tempmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public final class Class_Preferences {
	private Context context;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	/**
	 * Private, so instances come only from create. The SharedPreferences kept here is read only by
	 * containsKey; the getters fetch the preferences again through get().
	 */
	private Class_Preferences(Context context) {
		setContext(context);
		preferences = get(context);
	}
	
	/* Create Object */
	public final static SharedPreferences get(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public final static Class_Preferences create(Context context) {
		return new Class_Preferences(context);
	}
	
	/*Check to see if Preference Exists */
	public boolean containsKey(String key) {
		return preferences.contains(key);
	}
	
	/* Apply Change */
	public boolean commit() {
		// Writes everything queued on the shared editor synchronously and returns its success
		// flag. The editor is kept, so later puts reuse it and need another commit.
		return edit().commit();
	}
	
	public Class_Preferences clear() {
		// Only queues the wipe; nothing is removed until commit. Within that commit, Android
		// applies the clear before any puts on the same editor, whatever order they were called
		// in.
		edit().clear();
		return this;
	}
	
	/* Store Preferences */
	public Class_Preferences putBoolean(int keyResourceId, boolean value) {
		return putBoolean(getStringResource(keyResourceId), value);
	}
	
	public Class_Preferences putBoolean(String key, boolean value) {
		edit().putBoolean(key, value);
		return this;
	}

	
	public Class_Preferences putInteger(int keyResourceId, int value) {
		return putInteger(getStringResource(keyResourceId), value);
	}
	
	public Class_Preferences putInteger(String key, int value) {
		edit().putInt(key, value);
		return this;
	}
	
	public Class_Preferences putLong(int keyResourceId, long value) {
		return putLong(getStringResource(keyResourceId), value);
	}
	
	public Class_Preferences putLong(String key, long value) {
		edit().putLong(key, value);
		return this;
	}
	
	public Class_Preferences putFloat(int keyResourceId, float value) {
		return putFloat(getStringResource(keyResourceId), value);
	}
	
	public Class_Preferences putFloat(String key, float value) {
		edit().putFloat(key, value);
		return this;
	}
	
	public Class_Preferences putString(int keyResourceId, String value) {
		return putString(getStringResource(keyResourceId), value);
	}
	
	public Class_Preferences putString(String key, String value) {
		edit().putString(key, value);
		return this;
	}
	
	/* Retrieve Preference Values */
	public boolean getBoolean(int keyResourceId, boolean defaultValue) {
		return getBoolean(getStringResource(keyResourceId), defaultValue);
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		return get().getBoolean(key, defaultValue);
	}
	
	public int getInteger(int keyResourceId, int defaultValue) {
		return getInteger(getStringResource(keyResourceId), defaultValue);
	}
	
	public int getInteger(String key, int defaultValue) {
		return get().getInt(key, defaultValue);
	}
	
	public long getLong(int keyResourceId, long defaultValue) {
		return getLong(getStringResource(keyResourceId), defaultValue);
	}
	
	public long getLong(String key, long defaultValue) {
		return get().getLong(key, defaultValue);
	}
	
	public float getFloat(int keyResourceId, float defaultValue) {
		return getFloat(getStringResource(keyResourceId), defaultValue);
	}
	
	public float getFloat(String key, float defaultValue) {
		return get().getFloat(key, defaultValue);
	}
	
	public String getString(int keyResourceId, String defaultValue) {
		return getString(getStringResource(keyResourceId), defaultValue);
	}
	
	public String getString(String key, String defaultValue) {
		return get().getString(key, defaultValue);
	}
	
	public Map<String,?> getAll() { 
		return get().getAll(); 
	}
	
	/* Utilities */
	private String getStringResource(int resId) {
		// Throws Resources.NotFoundException when the id names no string resource.
		return context.getString(resId);
	}
	
	/* Class Methods */
	protected SharedPreferences get() { 
		// Looks the preferences up through the static helper each time instead of using the cached
		// field.
		return get(context); 
	}
	
	protected SharedPreferences.Editor edit() { 
		// One editor gathers every put and clear until commit.
		if (editor == null) editor = get().edit();
		return editor; 
	}
	
	protected Context getContext() {
		return context;
	}

	protected void setContext(Context context) {
		this.context = context;
	}
}
