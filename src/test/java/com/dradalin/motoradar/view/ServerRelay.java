package com.dradalin.motoradar.view;

import android.content.Context;

import com.dradalin.motoradar.StandInServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;

/**
 * Stands between the app and the stand-in for the search job tests: it notes each request (the
 * log calls among them) and passes it on, or leaves the next uploads unanswered, as a search
 * server that does not answer in time.
 */
class ServerRelay {
	/**
	 * Synchronised because handler threads add while tests read; saw locks it to iterate.
	 */
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** How many of the next uploads get no answer. */
	volatile int hold = 0;
	private final HttpServer server;
	private final String target;

	/** Starts the relay and points the app's api_url and search_url at it. */
	ServerRelay() throws IOException {
		target = StandInServer.baseUrl();
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::pass);
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/";
		RuntimeEnvironment.getApplication().getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
				.putString("api_url", url).putString("search_url", url).commit();
	}

	/** Whether a request asked for the method with all the given "name=value" parameters. */
	boolean saw(String method, String... params) {
		synchronized (requests) {
			for (String r : requests) {
				// method must be the first parameter and must end at "&" or at the end, so
				// "search" never matches "search_latency".
				boolean all = r.contains("?method=" + method + "&") || r.endsWith("?method=" + method);
				for (String p : params) {
					// Each parameter must match whole between separators; for example,
					// "...&type=say&format=user_done" satisfies both "type=say" and
					// "format=user_done".
					all &= r.contains("&" + p + "&") || r.endsWith("&" + p);
				}
				if (all) {
					return true;
				}
			}
		}
		return false;
	}

	/** Closes the relay and whatever upload it still holds. */
	void stop() {
		server.stop(0);
	}

	private void pass(HttpExchange x) throws IOException {
		String uri = x.getRequestURI().toString();
		requests.add(uri);
		// The body is read even for a held upload, so the client finishes sending and then waits;
		// the exchange is never answered, and only stop closes it.
		byte[] body = x.getRequestBody().readAllBytes();
		if (x.getRequestMethod().equals("POST") && hold > 0) {
			hold--;
			return;
		}
		HttpURLConnection c = (HttpURLConnection) new URL(target + uri.substring(1)).openConnection();
		c.setRequestMethod(x.getRequestMethod());
		if (body.length > 0) {
			c.setDoOutput(true);
			c.getOutputStream().write(body);
		}
		int code = c.getResponseCode();
		// Codes of 400 and above are read from the error stream, and the status and body are
		// passed back unchanged.
		byte[] reply = (code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
		x.sendResponseHeaders(code, reply.length);
		x.getResponseBody().write(reply);
		x.close();
	}
}
