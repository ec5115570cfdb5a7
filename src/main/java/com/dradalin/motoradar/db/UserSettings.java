/*
 * Wraps the "user_settings" preferences file, which is kept apart from "application_settings".
 * Typed getters return the caller's default when a key is absent.
 */
package com.dradalin.motoradar.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's own options (vibrate on results, Twitter account), kept in the app's
 * SharedPreferences. Writes are committed at once, so the next read sees them.
 */
public class UserSettings {

	private SharedPreferences settings;

	/**
	 * Takes its Context directly, unlike ApplicationSettings, so it does not depend on anything
	 * being in Registry.
	 */
	public UserSettings(Context ctx) {
		settings = ctx.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
	}

	/**
	 * Returns defaultValue, which may be null, when the key is absent.
	 */
	public String getString(String key, String defaultValue) {
		return settings.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		settings.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return settings.getBoolean(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		settings.edit().putBoolean(key, value).commit();
	}
}
