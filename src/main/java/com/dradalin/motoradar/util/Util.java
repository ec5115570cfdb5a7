/*
 * Static helpers with no state between calls: HTTP GETs with fixed timeouts and a shared
 * User-Agent, image-width URL rewriting, date and duration formatting, text clipping and debug
 * logging.
 */
package com.dradalin.motoradar.util;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/****************************************************************
 * Util
 * 
 * Network, text and date helpers shared by the API objects and the views
 *****************************************************************/

public class Util {

	/**
	 * Used for both connect and read, so each stage can wait up to 15 s.
	 */
	private static final int TIMEOUT = 15000; // milliseconds

	/**
	 * Opens a GET request. An HTTP error status throws an IOException, so the callers' error
	 * paths run.
	 */
	public static InputStream urlGetInputStream(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestProperty("User-Agent", getUserAgent());
		// Closing the returned stream is left to the caller; urlPing and ImageCache.get both close
		// it.
		return connection.getInputStream();
	}

	/**
	 * Requests the URL and discards the reply: how logs reach the server.
	 */
	public static void urlPing(String url) throws IOException {
		InputStream is = urlGetInputStream(url);
		try {
			byte[] b = new byte[1024];
			// Drains the reply so the whole exchange completes before the stream is closed.
			while (is.read(b) > 0) {
			}
		} finally {
			is.close();
		}
	}

	/**
	 * Asks the image server for the image at the given width by setting the width parameter
	 * last on the URL, so resizing an already resized URL replaces the width. An empty or null
	 * URL stays empty.
	 */
	public static String getResizedAPIImageUrl(String url, int width) {
		if (url == null || url.length() == 0) {
			return "";
		}
		String base = url.replaceAll("[?&]width=\\d*$", "");
		return base + (base.indexOf('?') < 0 ? "?" : "&") + "width=" + width;
	}

	/**
	 * Turns an API date (yyyy-MM-dd) into a readable one; anything else is returned as it is.
	 */
	public static String formatAPIDate(String date) {
		try {
			// Parses with the fixed pattern and formats at LONG length in the device's default
			// locale. Text that does not begin with such a date comes back unchanged.
			return DateFormat.getDateInstance(DateFormat.LONG).format(
					new SimpleDateFormat("yyyy-MM-dd").parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	/**
	 * 75 gives "1:15", 3725 gives "1:02:05".
	 */
	public static String secondsToTime(int seconds) {
		if (seconds >= 3600) {
			// Minutes are taken mod 60 only in this hour form. Below an hour they are neither
			// wrapped nor padded, so 59 gives "0:59".
			return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Cuts text longer than length and marks the cut with "...".
	 */
	public static String clipText(String text, int length) {
		if (text == null || text.length() <= length) {
			return text;
		}
		// trim drops spaces at the cut, so clipText("ab cd", 3) gives "ab...".
		return text.substring(0, length).trim() + "...";
	}

	public static String getUserAgent() {
		// Build.VERSION.RELEASE is the device's Android version string.
		return "MotoRadar/1.0 (Linux; Android " + Build.VERSION.RELEASE + ")";
	}

	public static void log(String message) {
		// Debug level with a fixed tag, so all app messages can be filtered together.
		Log.d("MotoRadar", message);
	}
}
