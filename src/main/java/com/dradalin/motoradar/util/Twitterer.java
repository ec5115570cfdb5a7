/*
 * Runs the credential check and the status update on a new thread, and reports each outcome
 * through the caller's Handler, so listeners run on that Handler's thread. The check comes first
 * and is followed by an authentication callback. A failed check stops before anything is posted.
 * Listener fields are read only when a callback runs, so a listener set after post starts is still
 * called.
 */
package com.dradalin.motoradar.util;

import android.os.Handler;

import com.dradalin.motoradar.db.ApplicationSettings;

import java.net.HttpURLConnection;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/****************************************************************
 * Twitterer
 * 
 * Posts a status to Twitter on a worker thread and reports through the given Handler. Every
 * failure ends in onAuthenticateResponse(false) or onConnectionError.
 *****************************************************************/

public class Twitterer {

	/**
	 * Called only with true; a failed update goes to OnConnectionErrorListener instead.
	 */
	public interface OnPostResponseListener {
		void onPostResponse(boolean success);
	}

	/**
	 * Called with true after a successful check, before the update is sent, and with false when
	 * the check gets 401 or 403.
	 */
	public interface OnAuthenticateResponseListener {
		void onAuthenticateResponse(boolean success);
	}

	/**
	 * Called for any other failure of the check and for any failure of the update.
	 */
	public interface OnConnectionErrorListener {
		void onConnectionError();
	}

	/**
	 * Used for both connect and read, for both the check and the update.
	 */
	private static final int TIMEOUT = 15000; // milliseconds

	private String username;
	private String password;
	private Handler handler;
	private OnPostResponseListener onPostResponseListener = null;
	private OnAuthenticateResponseListener onAuthenticateResponseListener = null;
	private OnConnectionErrorListener onConnectionErrorListener = null;

	public Twitterer(String username, String password, Handler handler) {
		this.username = username;
		this.password = password;
		this.handler = handler;
	}

	public void setOnPostResponseListener(OnPostResponseListener listener) {
		this.onPostResponseListener = listener;
	}

	public void setOnAuthenticateResponseListener(OnAuthenticateResponseListener listener) {
		this.onAuthenticateResponseListener = listener;
	}

	public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
		this.onConnectionErrorListener = listener;
	}

	/**
	 * Checks the credentials, then posts the message.
	 */
	public void post(final String message) {
		// Read on the calling thread, from "twitter_url" in application settings, so "context"
		// must already be in Registry.
		final String baseUrl = new ApplicationSettings().getString("twitter_url", "http://twitter.com/");

		Thread t = new Thread() {
			@Override
			public void run() {
				// A new client with the stored username and password is built for each post.
				Twitter twitter = new Twitter(username, password, baseUrl);
				// no retries: the user waits behind a progress dialog
				twitter.setRetryCount(0);
				twitter.setHttpConnectionTimeout(TIMEOUT);
				twitter.setHttpReadTimeout(TIMEOUT);
				twitter.setSource("MotoRadar");
				try {
					twitter.verifyCredentials();
				} catch (TwitterException e) {
					// 401 and 403 mean the credentials were refused. Every other status counts as
					// a connection error.
					if (e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED || e.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
						onAuthenticateResponse(false);
					} else {
						onConnectionError();
					}
					return;
				}
				// Reported before updateStatus, so a listener can see a successful check and then
				// a connection error for the same post.
				onAuthenticateResponse(true);

				try {
					twitter.updateStatus(message);
				} catch (TwitterException e) {
					onConnectionError();
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						if (onPostResponseListener != null) {
							onPostResponseListener.onPostResponse(true);
						}
					}
				});
			}
		};
		t.start();
	}

	private void onAuthenticateResponse(final boolean success) {
		// Hands the callback to the Handler's thread; a listener that is null at that moment is
		// skipped.
		handler.post(new Runnable() {
			public void run() {
				if (onAuthenticateResponseListener != null) {
					onAuthenticateResponseListener.onAuthenticateResponse(success);
				}
			}
		});
	}

	private void onConnectionError() {
		handler.post(new Runnable() {
			public void run() {
				if (onConnectionErrorListener != null) {
					onConnectionErrorListener.onConnectionError();
				}
			}
		});
	}
}
