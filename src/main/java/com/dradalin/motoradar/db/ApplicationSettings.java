/*
 * Reads app-wide values from the "application_settings" preferences file, and writes booleans back
 * with a synchronous commit.
 */
package com.dradalin.motoradar.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.dradalin.motoradar.Registry;

/**
 * Settings of the application itself (server addresses, search lengths), kept in the app's
 * SharedPreferences. It takes no Context: it uses the one the activities put in Registry under
 * "context".
 */
public class ApplicationSettings {

	private SharedPreferences settings;

	/**
	 * Throws NullPointerException if "context" is not in Registry yet, so it can only be built
	 * after a Context has been registered.
	 */
	public ApplicationSettings() {
		Context context = (Context) Registry.get("context");
		settings = context.getSharedPreferences("application_settings", Context.MODE_PRIVATE);
	}

	public long getLong(String key, long defaultValue) {
		return settings.getLong(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		return settings.getString(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		// commit writes before returning, so an ApplicationSettings created right afterwards reads
		// the new value.
		settings.edit().putBoolean(key, value).commit();
	}
}
