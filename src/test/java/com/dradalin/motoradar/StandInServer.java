/*
 * A test helper that starts one local server process per test JVM and points the app's server
 * settings at it. baseUrl launches the process on first use and remembers its port in a system
 * property. freshStart clears the Registry keys an earlier test left behind and then rewrites the
 * settings. setAddresses only rewrites the settings.
 */
package com.dradalin.motoradar;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in servers (stubs/StandIn.java) once per test JVM, as a subprocess on a free
 * port that stops when the JVM exits, and points the app's server settings at them.
 */
public class StandInServer {
	// A system property, so that the copies of this class in Robolectric's sandboxes share one stand-in.
	private static final String PORT = "motoradar.standin.port";

	/**
	 * http://127.0.0.1:<port>/ of the stand-in, started on the first call.
	 */
	public static String baseUrl() throws IOException {
		// Locking the one Properties object lets a single caller start the process; the others
		// wait, then read the port.
		synchronized (System.getProperties()) {
			if (System.getProperty(PORT) == null) {
				// Runs stubs/StandIn.java through the java launcher with argument 0 for a free
				// port. The first line the child prints is that port.
				ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandIn.java", "0");
				// Uses the basedir property or the working directory, so the script path and
				// target/standin.log resolve there.
				File dir = new File(System.getProperty("basedir", "."));
				pb.directory(dir);
				// Its log goes to a file: a stand-in outliving a killed test JVM must not hold the
				// build's output open.
				pb.redirectError(ProcessBuilder.Redirect.appendTo(new File(dir, "target/standin.log")));
				final Process p = pb.start();
				// Destroys the child when the test JVM shuts down normally.
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public void run() {
						p.destroy();
					}
				});
				// Blocks until the child prints its port line. End of output before that means the
				// process failed to start.
				String port = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
				if (port == null) {
					throw new IOException("stubs/StandIn.java did not start");
				}
				System.setProperty(PORT, port.trim());
			}
		}
		return "http://127.0.0.1:" + System.getProperty(PORT) + "/";
	}

	/**
	 * Starts a test as a new process of the app starts: forgets what an earlier test left in the
	 * static Registry (its database, context, search and started flag), then points the server
	 * settings at the stand-in.
	 */
	public static void freshStart() throws IOException {
		// Registry is static for the JVM, so any key left off this list keeps its value from the
		// previous test.
		String[] keys = { "myDatabase", "mySQLiteDatabase", "context", "landscape", "musicSearch", "application_started" };
		for (String key : keys) {
			Registry.remove(key);
		}
		setAddresses();
	}

	/**
	 * Writes the server addresses into the app's "application_settings". Call it from a test's
	 * \@Before: Robolectric gives each test fresh SharedPreferences.
	 */
	public static void setAddresses() throws IOException {
		String base = baseUrl();
		// The three API endpoints share the v2/ base, and help_url carries its full query.
		RuntimeEnvironment.getApplication().getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
				.putString("api_url", base + "v2/")
				.putString("search_url", base + "v2/")
				.putString("say_url", base + "v2/")
				.putString("help_url", base + "v2/?method=getHelpHTML&format=32")
				.putString("twitter_url", base + "twitter/")
				.commit();
	}
}
