package com.dradalin.motoradar.api;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.dradalin.motoradar.Registry;
import com.dradalin.motoradar.db.ApplicationSettings;
import com.dradalin.motoradar.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/*
 * Base class for wrapping API responses as Java Objects
 */

public class APIObject implements Serializable {
	/**
	 * Convenience Interfaces
	 */

	public interface OnFetchCompleteListener {
		/**
		 * Runs on the handler's thread after fetchAsync succeeds.
		 */
		void onFetchComplete(APIObject myObj);
	}

	public interface OnFetchErrorListener {
		void onFetchError();
	}

	/**
	 * Class Member Variables
	 */
	private static final long serialVersionUID = 1L;
	protected String id = null; // the id value of this object
	protected String id_name = null; // the id key (ex. track_id)
	protected HashMap<String, String> params = new HashMap<String, String>(); // the
																				// GET
																				// parameters
	protected HashMap<String, String> logParams = new HashMap<String, String>(); // the
																					// logging
																					// GET
																					// parameters
	protected String api_method = null;
	protected String element_name = null;
	protected String element_container = null;
	protected HashMap<String, String> data = new HashMap<String, String>();
	protected HashMap<String, Object> extras = new HashMap<String, Object>();

	protected HashMap<String, APIObject[]> sub_objects = new HashMap<String, APIObject[]>();
	/**
	 * Simple class names in com.dradalin.motoradar.api, created by reflection in load(Element), so
	 * each needs a public no-argument constructor.
	 */
	protected String[] sub_object_names = new String[] {};

	protected StringBuffer url = null;

	/**
	 * When true, fetch and sendAsync append params to the given URL instead of building one from
	 * api_method and id.
	 */
	private boolean manuallySetUrl = false;
	private String manualUrl = null; // the URL given to setUrl, without params
	private boolean cacheEnabled = true;

	/**
	 * Transient, so the database, handler and listeners are not serialized with the object.
	 */
	protected transient SQLiteDatabase sdb;
	protected transient Handler handler;
	protected transient OnFetchCompleteListener onFetchCompleteListener = null;
	protected transient OnFetchErrorListener onFetchErrorListener = null;

	/**
	 * Lets the anonymous threads and runnables below refer to this instance.
	 */
	private APIObject myObj = this;

	/**
	 * Constructor
	 */
	public APIObject() {
		// init() runs inside this constructor, before subclass field initializers and constructor
		// bodies, so a subclass constructor's assignments override what init set.
		init();
		
		// log the screen orientation
		if (Registry.containsKey("landscape")) {
			if ((Boolean) Registry.get("landscape")) {
				this.setLogParam("orientation", "l"); // l = landscape
			} else {
				this.setLogParam("orientation", "p"); // p = portrait
			}
		}
	}

	protected void init() {
	}

	/**
	 * External setter
	 */
	// a public setter for the dynamic URL
	public void setUrl(String myUrl) {
		// A manual URL replaces only the method/id prefix; params and log params are still
		// appended to a fresh copy of it on each fetch.
		this.manuallySetUrl = true;
		this.manualUrl = myUrl;
		
		this.url = new StringBuffer();
		this.url.append(myUrl);
	}

	// a public setter for the API method
	public void setMethod(String myMethod) {
		this.api_method = myMethod;
	}

	// enables or disables the cache for this object
	public void setCacheEnabled(boolean b) {
		this.cacheEnabled = b;
	}

	/**
	 * Fetches synchronously and loads the response into this object. Returns false if no API
	 * method is set, any step throws or the reply does not load, and true otherwise.
	 */
	public boolean fetch(SQLiteDatabase mySdb) {
		this.sdb = mySdb;

		// Checked even when a URL was set manually, so setUrl alone is not enough to fetch.
		if (this.api_method == null) {
			return false; // no API method set, nothing to fetch
		}

		try {
			// build URL
			if (!this.manuallySetUrl) {
				// no manually set URL so build it with class params
				this.url = new StringBuffer();
				this.url.append(
						new ApplicationSettings().getString("api_url", "https://api.musicsearch.example:443/v2/") + "?method=").append(
						this.api_method);
				// The id is added only when both id_name and id are set.
				if (this.id_name != null && this.id != null) {
					this.url.append("&").append(this.id_name).append("=")
							.append(URLEncoder.encode(this.id));
				}
			} else {
				this.url = new StringBuffer(this.manualUrl);
			}

			// add GET parameters
			if (!this.params.isEmpty()) {
				Iterator<String> it = this.params.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					String val = this.params.get(key);
					url.append("&").append(key).append("=")
							.append(URLEncoder.encode(val));
				}
			}

			// save base URL
			String url_no_logging = this.url.toString();

			// add log params (active)
			if (!this.logParams.isEmpty()) {
				// url_no_logging was taken before this loop and is the cache key, so changing log
				// params (orientation "l" or "p") still finds the same cache entry.
				Iterator<String> it = this.logParams.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					String val = this.logParams.get(key);
					url.append("&").append(key).append("=")
							.append(URLEncoder.encode(val));
				}
			}

			String xml = "";

			if (!this.cacheEnabled) {
				// access network
				InputStream is = Util.urlGetInputStream(this.url.toString());
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();

				byte[] b = new byte[4096];
				int bytes_read = 0;
				try {
					// read() returns -1 at end of stream; this loop also stops on 0.
					while ((bytes_read = is.read(b)) > 0) {
						bOut.write(b, 0, bytes_read);
					}
				} finally {
					is.close();
				}

				xml = bOut.toString("UTF-8");
				
				if (!this.load(xml)) {
					return false;
				}
			} else {
				APIObject cached = APICache.getInstance(this.sdb).get(
						url_no_logging);
				if (cached != null) {
					// we found this in cache, don't retrieve again. Just log
					this.url.append("&log_only=1");
				}
				if (cached == null) {
					// access network
					InputStream is = Util.urlGetInputStream(this.url
							.toString());
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();

					byte[] b = new byte[4096];
					int bytes_read = 0;
					try {
						while ((bytes_read = is.read(b)) > 0) {
							bOut.write(b, 0, bytes_read);
						}
					} finally {
						is.close();
					}

					xml = bOut.toString("UTF-8");

					// Only network results that load are cached, keyed by the URL without log params.
					if (!this.load(xml)) {
						return false;
					}
					// put this object in cache
					APICache.getInstance(this.sdb).put(url_no_logging, this.myObj);
				} else {

					// Shares the cached object's maps by reference; see load(APIObject).
					this.load(cached);

					// ping server but in another thread
					Thread t = new Thread() {
						@Override
						public void run() {
							try {
								Util.urlPing(
										url.toString());
							} catch (Exception e) {
							}
						}
					};
					// The ping does not block this call; its exceptions are ignored and do not
					// change the return value.
					t.start();

				}
			}
		} catch (Exception e) {
			// Anything loaded before the exception stays in this object.
			return false;
		}
		return true;

	}

	/**
	 * Runs fetch on a new thread and reports through the listeners via h. Always returns true. The
	 * listeners are read only when the posted runnable runs, so they can still be set after this
	 * call.
	 */
	public boolean fetchAsync(SQLiteDatabase mySdb, Handler h) {
		this.sdb = mySdb;
		this.handler = h;

		Thread t = new Thread() {
			@Override
			public void run() {
				if (fetch(sdb)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (onFetchCompleteListener != null) {
								onFetchCompleteListener.onFetchComplete(myObj);
							}
						}
					});

				} else {
					// failed
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (onFetchErrorListener != null) {
								onFetchErrorListener.onFetchError();
							}
						}
					});
				}
			}
		};
		t.start();

		return true;
	}

	/**
	 * Builds the URL as fetch does, in its own buffer, and requests it on a new thread, without
	 * loading the response or using the cache. Errors are ignored.
	 */
	public void sendAsync() {
		Thread t = new Thread() {
			@Override
			public void run() {
				StringBuffer url = new StringBuffer(manuallySetUrl ? manualUrl : "");
				if (!manuallySetUrl) {
					// no manually set URL so build it with class params
					url.append(new ApplicationSettings().getString("api_url", "https://api.musicsearch.example:443/v2/") + "?method=")
							.append(api_method);
					if (id_name != null && id != null) {
						url.append("&").append(id_name).append("=")
								.append(URLEncoder.encode(id));
					}
				}
				// add GET parameters
				if (!params.isEmpty()) {
					Iterator<String> it = params.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						String val = params.get(key);
						url.append("&").append(key).append("=")
								.append(URLEncoder.encode(val));
					}
				}

				// add log params (latent)
				if (!logParams.isEmpty()) {
					Iterator<String> it = logParams.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						String val = logParams.get(key);
						url.append("&").append(key).append("=")
								.append(URLEncoder.encode(val));
					}
				}

				try {
					Util.urlPing(url.toString());
				} catch (Exception e) {
				}

			}
		};
		t.start();
	}

	public void setOnFetchCompleteListener(OnFetchCompleteListener listener) {
		this.onFetchCompleteListener = listener;
	}

	public void setOnFetchErrorListener(OnFetchErrorListener listener) {
		this.onFetchErrorListener = listener;
	}

	/**
	 * Mirrors the id into data under id_name, so getString(id_name) returns it.
	 */
	public void setId(String mId) {
		this.id = mId;
		if (this.id_name != null) {
			this.setString(this.id_name, this.id);
		}
	}

	public void setString(String key, String value) {
		this.data.put(key, value);
	}

	public void setExtra(String key, Object value) {
		this.extras.put(key, value);
	}

	public void setParam(String key, String value) {
		this.params.put(key, value);
	}

	public void setLogParam(String key, String value) {
		this.logParams.put(key, value);
	}

	public void setSubObjects(String key, APIObject[] value) {
		this.sub_objects.put(key, value);
	}

	public String getElementContainer() {
		return this.element_container;
	}

	public String getElementName() {
		return this.element_name;
	}

	public void setSubObjectNames(String[] arr) {
		this.sub_object_names = arr;
	}

	public boolean containsKey(String key) {
		return this.data.containsKey(key);
	}

	public boolean extrasContainsKey(String key) {
		return this.extras.containsKey(key);
	}

	public String getId() {
		return this.id;
	}

	public String getString(String key) {
		if (this.data.containsKey(key)) {
			return this.data.get(key);
		} else {
			return "";
		}
	}

	/**
	 * defaultValue applies only to a missing key; a present non-numeric value makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public Integer getInt(String key, int defaultValue) {
		if (this.data.containsKey(key)) {
			return Integer.valueOf(this.data.get(key));
		} else {
			return defaultValue;
		}
	}

	public Object getExtra(String key) {
		if (this.extras.containsKey(key)) {
			return this.extras.get(key);
		} else {
			return null;
		}
	}

	public String[] getSubObjectNames() {
		return this.sub_object_names;
	}

	/**
	 * Never returns null: a missing key gives an empty array.
	 */
	public APIObject[] getSubObjects(String key) {
		if (this.sub_objects.containsKey(key)) {
			return this.sub_objects.get(key);
		} else {
			return new APIObject[] {};
		}
	}

	public String getUrl() {
		return this.url == null ? "" : this.url.toString();
	}

	/**
	 * Shares the source's maps and array by reference, so later changes show in both objects.
	 * Params, extras and url are not taken.
	 */
	public void load(APIObject o) {
		this.id = o.id;
		this.data = o.data;
		this.sub_objects = o.sub_objects;
		this.sub_object_names = o.sub_object_names;
	}

	/**
	 * External entities are disabled before parsing. Any exception, including a missing
	 * element_name, is swallowed here and gives false.
	 */
	public boolean load(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			// convert to DOM Document
			Document doc = factory
					.newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			return this.load(doc);
		} catch (Exception e) {
			return false;
		}
	}

	// use self element name to extract out of Document and then load
	public boolean load(Document doc) {
		// Takes the first match anywhere in the document; with none, el is null and load(Element)
		// throws.
		Element el = (Element) doc.getElementsByTagName(this.element_name)
				.item(0);
		return this.load(el);
	}

	// load from container element
	public boolean load(Element el) {
		// get the attributes
		NamedNodeMap attributes = el.getAttributes();
		int num_attributes = attributes.getLength();

		for (int i = 0; i < num_attributes; i++) {
			Attr attribute = (Attr) attributes.item(i);
			String attribute_name = attribute.getName();
			String attribute_value = attribute.getValue();

			// Every attribute lands in data; the one named id_name also sets id.
			if (attribute_name != null && attribute_value != null) {
				this.setString(attribute_name, attribute_value);
				if (attribute_name.equals(this.id_name)) {
					this.id = attribute_value;
				}
			}
		}

		try {
			// The first instance only supplies element and container names; each match is loaded
			// into a fresh instance.
			for (int i = 0, len = this.sub_object_names.length; i < len; i++) {
				Class<?> c = Class
						.forName("com.dradalin.motoradar.api."
								+ this.sub_object_names[i]);
				APIObject o = (APIObject) c.newInstance(); // new instance of
															// APIobject
				Element container_el = el;
				// If the container is absent, el itself is searched.
				if (o.getElementContainer() != null) {
					NodeList nl = el.getElementsByTagName(o
							.getElementContainer());
					if (nl.getLength() > 0) {
						container_el = (Element) nl.item(0);
					}
				}
				// getElementsByTagName searches all descendants, not just direct children.
				NodeList nl = container_el.getElementsByTagName(o
						.getElementName());
				// No matches leave the key unset, so getSubObjects returns an empty array.
				if (nl.getLength() == 0) {
					continue;
				}

				APIObject[] arr = new APIObject[nl.getLength()]; // allocate
																	// array to
																	// appropriate
																	// length
				for (int j = 0, len2 = nl.getLength(); j < len2; j++) {
					Element el2 = (Element) nl.item(j);

					APIObject o2 = (APIObject) c.newInstance(); // new instance
																// of
																// APIobject
					o2.load(el2);

					arr[j] = o2;
				}

				this.sub_objects.put(this.sub_object_names[i], arr);
			}
		} catch (Exception e) {
			// A failed class lookup or cast returns false; arrays already stored stay.
			return false;
		}
		return true;
	}

}
