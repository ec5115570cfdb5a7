/*
 * StandIn: a stand-in, on 127.0.0.1, for the servers MotoRadar talks to, none of which can be had
 * on this machine. It serves, from the catalogue in stubs/catalogue.txt and the request alone:
 * - the API server: GET /v2/?method=... (ApplicationSettings api_url): text search, information and
 *   list methods looked up by the id the app sends, paging by recordsPerPage and pageNumber, buy
 *   links, share messages, the update check, the help page (help_url) and every log method. An
 *   unknown method gets an empty <dradalin/> and a line on stderr.
 * - the identify and say servers: one POST of the Speex upload to /v2/?method=search&type=identify
 *   (search_url) or type=saying (say_url), chunked or not. A plain stand-in for recognition: it
 *   checks the 80-byte Speex header (wideband 16000 Hz or narrowband 8000 Hz; anything else gets
 *   HTTP 400), counts the length-prefixed 20 ms frames, and answers when the upload ends or once
 *   10 s of audio have arrived. The result is the catalogue's identify (or say) line number
 *   (whole seconds heard) modulo (number of such lines): with the catalogue as shipped, identify
 *   gives no match under 1 s, one track for 1 s, three tracks for 2 s, and so on round; say
 *   gives none, one track, one artist, tracks first, artists first. The search id is made from
 *   a hash of the upload and a count of the searches.
 * - images /image/...png (a plain PNG as wide and as high as its width parameter asks, 60 by
 *   default), preview and recording audio /audio/...wav (a short tone), and the pages that the
 *   replies link to (/page/<kind>/<id>: video, lyrics, buy, share and update pages). Every track
 *   and artist gets a videos address (getVideos answers an empty list where the catalogue has no
 *   video), and every track a lyrics page, which says that no lyrics were found where the
 *   catalogue's flags have no l.
 * - Twitter's old REST API under /twitter/ (twitter_url), as twitter4j 2.0.10 reads it:
 *   account/verify_credentials.xml and statuses/update.xml, HTTP basic auth against the
 *   catalogue's twitter accounts, 401 for a wrong password.
 * Run: java stubs/StandIn.java <port>; port 0 picks a free one. The port is the first line on stdout.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandIn {
	// identify and say answer once this many 20 ms frames (10 s) have arrived
	static final int ENOUGH_FRAMES = 500;
	static final Set<String> LOGS = Set.of("playPreview", "replayQuery", "cancel", "exit", "showMainTab",
			"search_latency", "showKeyboard", "showHistoryTab", "showQueryResults", "delete", "addBookmark",
			"showVideos", "showPhotos", "lyrics", "showBiography", "showUserProfile", "showOptions", "share",
			"twitter_send_default");

	static final Map<String, List<String[]>> kinds = new HashMap<String, List<String[]>>();
	static final Map<String, String[]> ids = new HashMap<String, String[]>(); // "kind:id" -> record
	static final Map<String, Integer> posted = new ConcurrentHashMap<String, Integer>(); // statuses per account
	static String base; // http://127.0.0.1:<port>
	static int searches = 0;
	static long lastStatus = 1000;

	public static void main(String[] args) throws IOException {
		Path source = Path.of(System.getProperty("jdk.launcher.sourcefile", "stubs/StandIn.java"));
		for (String line : Files.readAllLines(source.resolveSibling("catalogue.txt"), UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] r = line.split("\\|", -1);
			kinds.computeIfAbsent(r[0], k -> new ArrayList<String[]>()).add(r);
			ids.putIfAbsent(r[0] + ":" + f(r, 1), r);
		}

		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", StandIn::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.out.println(server.getAddress().getPort());
		System.out.flush();
	}

	static void handle(HttpExchange x) {
		try {
			String path = x.getRequestURI().getPath();
			Map<String, String> q = query(x.getRequestURI().getRawQuery());
			String page = path.startsWith("/page/") ? page(path, q) : null;
			if (path.startsWith("/v2")) {
				if (x.getRequestMethod().equals("POST") || x.getRequestMethod().equals("PUT"))
					search(x, q);
				else
					api(x, q);
			} else if (path.startsWith("/twitter/")) {
				twitter(x, path.substring(9));
			} else if (path.startsWith("/image/")) {
				send(x, 200, "image/png", png(path, Math.min(2048, Math.max(1, num(q.get("width"), 60)))));
			} else if (path.startsWith("/audio/") && title(name(path)) != null) {
				send(x, 200, "audio/wav", wav(path));
			} else if (page != null) {
				send(x, 200, "text/html; charset=utf-8", page.getBytes(UTF_8));
			} else {
				send(x, 404, "text/plain", "not found\n".getBytes(UTF_8));
			}
		} catch (Exception e) {
			System.err.println("StandIn: " + x.getRequestURI() + ": " + e);
		} finally {
			x.close();
		}
	}

	/**
	 * The API server
	 */
	static void api(HttpExchange x, Map<String, String> q) throws IOException {
		String m = q.getOrDefault("method", "");
		String[] track = ids.get("track:" + q.get("track_id")), artist = ids.get("artist:" + q.get("artist_id"));
		String[] album = ids.get("album:" + q.get("album_id")), user = ids.get("user:" + q.get("username"));
		String[] recording = ids.get("recording:" + q.get("recording_id"));
		String reply = "";

		switch (m) {
		case "getHelpHTML":
			StringBuilder h = new StringBuilder();
			for (String[] r : rows("help"))
				h.append(h.length() == 0 ? "<h1>" + esc(f(r, 1)) + "</h1>\n" : "<p>" + esc(f(r, 1)) + "</p>\n");
			send(x, 200, "text/html; charset=utf-8", html(f(rows("help").get(0), 1), h.toString()).getBytes(UTF_8));
			return;
		case "search":
			String term = q.getOrDefault("search_term", "").toLowerCase(Locale.ROOT).trim();
			List<String> found = new ArrayList<String>();
			if (q.getOrDefault("text_type", "").equals("search_terms")) {
				Set<String> names = new LinkedHashSet<String>();
				for (String[] r : rows("track"))
					names.add(f(r, 4).toLowerCase(Locale.ROOT));
				for (String[] r : rows("artist"))
					names.add(f(r, 2).toLowerCase(Locale.ROOT));
				for (String n : names)
					if (term.length() > 0 && found.size() < 10 && (n.startsWith(term) || n.contains(" " + term)))
						found.add(el("search_term", null, "text", n));
				reply = el("search_terms", String.join("", found));
				break;
			}
			boolean artists = q.getOrDefault("text_type", "").equals("artists");
			for (String[] r : rows(artists ? "artist" : "track"))
				if (matches(f(r, artists ? 2 : 4), term))
					found.add(artists ? el("artist", null, artistRow(r)) : track(r, ""));
			reply = paged(q, artists ? "artists" : "tracks", found);
			break;
		case "getTrackInformation":
			if (track != null) {
				List<String> recs = new ArrayList<String>();
				for (String[] r : rows("recording"))
					if (f(r, 3).equals(track[1]))
						recs.add(recording(r));
				reply = el("dradalin", track(track, recs.isEmpty() ? "" : el("recordings", String.join("", recs))));
			}
			break;
		case "getTrackBuyLinks":
		case "getAlbumBuyLinks":
			String[] item = m.equals("getTrackBuyLinks") ? track : album;
			if (item != null) {
				StringBuilder b = new StringBuilder();
				for (String[] s : rows("store"))
					b.append(el("buy_link", null, "url", base + "/page/buy/" + item[1] + "?store=" + enc(f(s, 1)),
							"name", f(s, 1)));
				reply = el("dradalin", el("buy_links", b.toString(), item[0] + "_id", item[1]));
			}
			break;
		case "getShareMessage":
			String id = track != null ? track[1] : artist != null ? artist[1] : album != null ? album[1]
					: recording != null ? recording[1] : user != null ? user[1] : null;
			if (id != null)
				reply = el("dradalin", el("share_message", null, "subject", title(id), "body",
						"I found " + title(id) + " with MotoRadar: " + base + "/page/share/" + enc(id)));
			break;
		case "getVideos":
			String owner = track != null ? track[1] : artist != null ? artist[1] : "";
			StringBuilder v = new StringBuilder();
			for (String[] r : rows("video"))
				if (f(r, 2).equals(owner))
					v.append(el("video", el("thumbnails", el("thumbnail", null, "url",
							base + "/image/video/" + r[1] + ".png")),
							"video", base + "/page/video/" + r[1], "title", f(r, 3), "duration", f(r, 4),
							"created", f(r, 5), "views_count", f(r, 6)));
			reply = el("dradalin", el("videos", v.toString()));
			break;
		case "getRecordingInformation":
			if (recording != null)
				reply = el("dradalin", track(ids.get("track:" + f(recording, 3)),
						el("recordings", recording(recording))));
			break;
		case "getUserInformation":
			if (user != null)
				reply = el("dradalin", el("user_information",
						num(f(user, 3), 0) > 0 ? el("user_images", images("user", user[1], f(user, 3))) : "",
						"username", user[1], "user_primary_image", image("user", user[1], f(user, 3)),
						"hometown", f(user, 2), "homepage_url", base + "/page/user/" + enc(user[1]),
						"biography", f(user, 8), "recordings_count", "" + recordings(user[1]).size(),
						"playlist_count", "" + list(f(user, 7)).size(), "fans_count", "" + fans(user[1], 5).size(),
						"friends_count", "" + list(f(user, 6)).size(),
						"favorite_artists_count", "" + list(f(user, 4)).size(),
						"favorite_users_count", "" + list(f(user, 5)).size()));
			break;
		case "getUserRecordings":
		case "getUserPlaylist":
			if (user != null) {
				List<String> rows = new ArrayList<String>();
				for (String rid : m.equals("getUserPlaylist") ? list(f(user, 7)) : recordings(user[1])) {
					String[] r = ids.get("recording:" + rid);
					rows.add(track(ids.get("track:" + f(r, 3)), el("recordings", recording(r))));
				}
				reply = paged(q, "tracks", rows, "username", user[1]);
			}
			break;
		case "getUserFans":
		case "getUserFriends":
		case "getUserFavoriteUsers":
		case "getArtistFans":
			if (m.equals("getArtistFans") ? artist != null : user != null) {
				List<String> names = m.equals("getUserFans") ? fans(user[1], 5)
						: m.equals("getArtistFans") ? fans(artist[1], 4)
						: list(f(user, m.equals("getUserFriends") ? 6 : 5));
				List<String> rows = new ArrayList<String>();
				for (String n : names)
					rows.add(el("user", null, "username", n,
							"user_primary_image", image("user", n, f(ids.get("user:" + n), 3))));
				reply = paged(q, "users", rows);
			}
			break;
		case "getUserFavoriteArtists":
		case "getArtistSimilarArtists":
			if (m.equals("getArtistSimilarArtists") ? artist != null : user != null) {
				List<String> rows = new ArrayList<String>();
				for (String a : list(m.equals("getArtistSimilarArtists") ? f(artist, 7) : f(user, 4)))
					rows.add(el("artist", null, artistRow(ids.get("artist:" + a))));
				reply = paged(q, "artists", rows);
			}
			break;
		case "getArtistTopTracks":
		case "getArtistAlbums":
			if (artist != null) {
				boolean albums = m.equals("getArtistAlbums");
				List<String> rows = new ArrayList<String>();
				for (String[] r : rows(albums ? "album" : "track"))
					if (f(r, 2).equals(artist[1]))
						rows.add(albums ? el("album", null, albumRow(r)) : track(r, ""));
				reply = paged(q, albums ? "albums" : "tracks", rows);
			}
			break;
		case "getArtistInformation":
			if (artist != null) {
				int tracks = 0, albums = 0;
				for (String[] r : rows("track"))
					tracks += f(r, 2).equals(artist[1]) ? 1 : 0;
				for (String[] r : rows("album"))
					albums += f(r, 2).equals(artist[1]) ? 1 : 0;
				// the images group only when there are photos: the app counts the group as the photos row
				String photos = images("artist", artist[1], f(artist, 6));
				reply = el("dradalin", el("artist", photos.isEmpty() ? "" : el("artist_images", photos),
						concat(artistRow(artist), "birth_place", f(artist, 3), "birth_date", f(artist, 4),
								"death_date", f(artist, 5), "biography", f(artist, 8),
								"video_url", videoUrl("artist", artist[1]), "top_song_count", "" + tracks,
								"album_count", "" + albums, "similar_artist_count", "" + list(f(artist, 7)).size(),
								"fans_count", "" + fans(artist[1], 4).size())));
			}
			break;
		case "getAlbumInformation":
			if (album != null) {
				StringBuilder t = new StringBuilder();
				for (String[] r : rows("track"))
					if (f(r, 3).equals(album[1]))
						t.append(track(r, ""));
				String[] a = ids.get("artist:" + f(album, 2));
				reply = el("dradalin", el("album", el("tracks", t.toString()), concat(albumRow(album),
						"artist_primary_image", image("artist", f(a, 1), f(a, 6)), "review", f(album, 6))));
			}
			break;
		case "checkForUpdate":
			String[] u = null;
			for (String[] r : rows("update"))
				if (u == null && f(r, 1).equals(q.getOrDefault("status", ""))
						&& f(r, 2).equals(q.getOrDefault("missed", "")))
					u = r;
			reply = el("dradalin", null, "update_url", u == null ? "" : base + "/page/download/" + f(u, 4),
					"update_text", f(u, 5), "update_persistence", f(u, 3));
			break;
		default:
			if (!LOGS.contains(m))
				System.err.println("StandIn: unknown method " + m + ": " + x.getRequestURI());
			xml(x, 200, "<dradalin/>");
			return;
		}

		if (reply.isEmpty())
			System.err.println("StandIn: nothing in the catalogue for " + x.getRequestURI());
		xml(x, 200, reply.isEmpty() ? "<dradalin/>" : reply);
	}

	/**
	 * The identify and say servers: a plain stand-in for recognition
	 */
	static void search(HttpExchange x, Map<String, String> q) throws Exception {
		boolean say = q.getOrDefault("type", "").equals("saying");
		MessageDigest hash = MessageDigest.getInstance("SHA-1");
		DataInputStream in = new DataInputStream(x.getRequestBody());
		byte[] header = in.readNBytes(80);
		hash.update(header);
		ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		boolean speex = header.length == 80 && new String(header, 0, 8, UTF_8).equals("Speex   ");
		int rate = speex ? h.getInt(36) : 0, mode = speex ? h.getInt(40) : -1; // libspeex SpeexHeader fields
		if (!(mode == 1 && rate == 16000 || mode == 0 && rate == 8000)) {
			xml(x, 400, el("dradalin", null, "error", "The upload does not start with a Speex header."));
			return;
		}

		int frames = 0;
		while (frames < ENOUGH_FRAMES) {
			byte[] len = in.readNBytes(2);
			if (len.length < 2)
				break;
			byte[] frame = in.readNBytes((len[0] & 0xFF) << 8 | len[1] & 0xFF);
			if (frame.length < ((len[0] & 0xFF) << 8 | len[1] & 0xFF))
				break;
			hash.update(len);
			hash.update(frame);
			frames++;
		}

		List<String[]> lines = rows(say ? "say" : "identify");
		List<String> found = list(f(lines.get(frames / 50 % lines.size()), 1));
		String searchId, heard = String.format(Locale.ROOT, "Heard %.1f s (%d frames) of %s audio.", frames / 50f,
				frames, mode == 1 ? "wideband" : "narrowband");
		synchronized (StandIn.class) {
			searchId = (say ? "SAY-" : "ID-") + HexFormat.of().formatHex(hash.digest()).substring(0, 12) + "-"
					+ ++searches;
		}
		String title = found.size() == 1 ? "1 match" : found.size() + " possible matches", text = "Tap a result for details.";
		if (found.isEmpty()) {
			title = "No match";
			text = say ? "Try saying the name of a song or an artist." : "Try again closer to the music.";
		}
		String[] root = { "search_id", searchId, "message_inline_title_top", title,
				"message_inline_text_top", text, "message_inline_text_bottom", heard };

		if (!say) {
			StringBuilder t = new StringBuilder();
			for (String id : found)
				t.append(track(ids.get("track:" + id), ""));
			xml(x, 200, el("dradalin", t.length() == 0 ? "" : el("tracks", t.toString()), root));
			return;
		}

		// say: tracks grouped by name, then by artist; artists in their own list
		Map<String, Map<String, String>> groups = new LinkedHashMap<String, Map<String, String>>();
		StringBuilder a = new StringBuilder(), g = new StringBuilder();
		for (String id : found) {
			String[] r = ids.get("track:" + id);
			if (r == null)
				a.append(el("artist", null, artistRow(ids.get("artist:" + id))));
			else
				groups.computeIfAbsent(f(r, 4), k -> new LinkedHashMap<String, String>())
						.merge(f(r, 2), track(r, ""), String::concat);
		}
		for (Map<String, String> byArtist : groups.values()) {
			StringBuilder n = new StringBuilder();
			for (String t : byArtist.values())
				n.append(el("artist_name_group", t));
			g.append(el("track_name_group", n.toString()));
		}
		String tracks = g.length() == 0 ? "" : el("tracks_grouped", g.toString());
		String artists = a.length() == 0 ? "" : el("artists", a.toString());
		boolean artistsFirst = found.isEmpty() || ids.get("track:" + found.get(0)) == null;
		xml(x, 200, el("dradalin", artistsFirst ? artists + tracks : tracks + artists, root));
	}

	/**
	 * Twitter's old REST API, as twitter4j 2.0.10 reads it
	 */
	static void twitter(HttpExchange x, String what) throws IOException {
		String[] account = null;
		String auth = x.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).split(":", 2);
			String[] a = ids.get("twitter:" + up[0]);
			if (a != null && up.length == 2 && f(a, 2).equals(up[1]))
				account = a;
		}
		if (account == null) {
			x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Twitter API\"");
			xml(x, 401, "<hash><request>/" + esc(what) + "</request><error>Could not authenticate you.</error></hash>");
		} else if (what.equals("account/verify_credentials.xml")) {
			xml(x, 200, twitterUser(account));
		} else if (what.equals("statuses/update.xml") && x.getRequestMethod().equals("POST")) {
			Map<String, String> form = query(new String(x.getRequestBody().readAllBytes(), UTF_8));
			long id;
			synchronized (StandIn.class) {
				id = ++lastStatus;
			}
			posted.merge(account[1], 1, Integer::sum);
			// Only the status and source form fields are read here. An in_reply_to_status_id sent
			// with the update is ignored, and the reply fields always come back empty, whereas
			// Twitter linked the new status to the one it answered.
			xml(x, 200, "<status>" + tw("created_at", twitterDate(new Date()), "id", "" + id,
					"text", form.getOrDefault("status", ""), "source", form.getOrDefault("source", "web"),
					"truncated", "false", "in_reply_to_status_id", "", "in_reply_to_user_id", "", "favorited", "false",
					"in_reply_to_screen_name", "") + twitterUser(account) + "</status>");
		} else {
			send(x, 404, "text/plain", "not found\n".getBytes(UTF_8));
		}
	}

	static String twitterUser(String[] a) {
		Date joined;
		try {
			joined = new SimpleDateFormat("yyyy-MM-dd").parse(f(a, 5));
		} catch (Exception e) {
			joined = new Date(0);
		}
		// followers_count, friends_count and favourites_count are fixed at 0, and the profile
		// colours, time_zone and utc_offset are fixed too, whereas Twitter reported each account's
		// own values. Only statuses_count changes, counting the updates this process has accepted
		// for the account.
		return "<user>" + tw("id", "" + (rows("twitter").indexOf(a) + 1), "name", f(a, 3), "screen_name", a[1],
				"location", f(a, 4), "description", "", "profile_image_url", base + "/image/user/" + enc(a[1]) + ".png",
				"url", "", "protected", "false", "followers_count", "0", "profile_background_color", "000000",
				"profile_text_color", "ffffff", "profile_link_color", "ff9900", "profile_sidebar_fill_color", "333333",
				"profile_sidebar_border_color", "666666", "friends_count", "0", "created_at", twitterDate(joined),
				"favourites_count", "0", "utc_offset", "0", "time_zone", "UTC", "profile_background_image_url", "",
				"profile_background_tile", "false", "following", "false", "notifications", "false",
				"statuses_count", "" + posted.getOrDefault(a[1], 0), "geo_enabled", "false", "verified", "false")
				+ "</user>";
	}

	static String twitterDate(Date d) {
		SimpleDateFormat s = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		s.setTimeZone(TimeZone.getTimeZone("GMT"));
		return s.format(d);
	}

	// <k1>v1</k1><k2>v2</k2>...
	static String tw(String... kv) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			s.append('<').append(kv[i]).append('>').append(esc(kv[i + 1])).append("</").append(kv[i]).append('>');
		return s.toString();
	}

	/**
	 * Catalogue rows as the app reads them
	 */
	static String track(String[] t, String inside) {
		String[] a = ids.get("artist:" + f(t, 2)), al = ids.get("album:" + f(t, 3));
		return el("track", el("artists", el("artist", null, artistRow(a))) + inside,
				"track_id", f(t, 1), "track_name", f(t, 4),
				"artist_id", f(a, 1), "artist_name", f(a, 2), "album_id", f(al, 1), "album_name", f(al, 3),
				"album_primary_image", image("album", f(al, 1), f(al, 5).equals("y") ? "1" : "0"),
				"audio_preview_url", f(t, 5).contains("p") ? base + "/audio/preview/" + f(t, 1) + ".wav" : "",
				"video_url", videoUrl("track", f(t, 1)),
				"lyrics_url", base + "/page/lyrics/" + f(t, 1));
	}

	static String[] artistRow(String[] a) {
		return new String[] { "artist_id", f(a, 1), "artist_name", f(a, 2),
				"artist_primary_image", image("artist", f(a, 1), f(a, 6)) };
	}

	static String[] albumRow(String[] al) {
		String[] a = ids.get("artist:" + f(al, 2));
		return new String[] { "album_id", f(al, 1), "album_name", f(al, 3), "artist_id", f(a, 1),
				"artist_name", f(a, 2),
				"album_primary_image", image("album", f(al, 1), f(al, 5).equals("y") ? "1" : "0"), "date", f(al, 4) };
	}

	static String recording(String[] r) {
		String[] u = ids.get("user:" + f(r, 2));
		return el("recording", el("user", null, "username", f(u, 1),
				"user_primary_image", image("user", f(u, 1), f(u, 3))),
				"recording_id", r[1], "full_url", base + "/audio/full/" + r[1] + ".wav",
				"matched_url", base + "/audio/matched/" + r[1] + ".wav");
	}

	// the first photo, or the app's "no image" address when there is none
	static String image(String kind, String id, String photos) {
		return num(photos, 0) > 0 ? base + "/image/" + kind + "/" + enc(id) + "_1.png" : base + "/image/no_" + kind
				+ (kind.equals("album") ? "_art" : "_image") + ".png";
	}

	static String images(String kind, String id, String photos) {
		StringBuilder s = new StringBuilder();
		for (int i = 1; i <= num(photos, 0); i++)
			s.append(el("image", null, "url", base + "/image/" + kind + "/" + enc(id) + "_" + i + ".png"));
		return s.toString();
	}

	// every track and artist has one; getVideos answers an empty list where the catalogue has no video
	static String videoUrl(String kind, String id) {
		return base + "/v2/?method=getVideos&" + kind + "_id=" + id;
	}

	static List<String> recordings(String username) {
		List<String> l = new ArrayList<String>();
		for (String[] r : rows("recording"))
			if (f(r, 2).equals(username))
				l.add(r[1]);
		return l;
	}

	// the users whose list in the given field names the id (favourite artists: 4, favourite users: 5)
	static List<String> fans(String id, int field) {
		List<String> l = new ArrayList<String>();
		for (String[] r : rows("user"))
			if (list(f(r, field)).contains(id))
				l.add(r[1]);
		return l;
	}

	// what a link to an object says about it, or null for an unknown id
	static String title(String id) {
		String[] t = ids.get("track:" + id), al = ids.get("album:" + id), a = ids.get("artist:" + id);
		String[] r = ids.get("recording:" + id), v = ids.get("video:" + id), u = ids.get("user:" + id);
		return t != null ? f(t, 4) + " by " + f(ids.get("artist:" + f(t, 2)), 2)
				: al != null ? f(al, 3) + " by " + f(ids.get("artist:" + f(al, 2)), 2)
				: a != null ? f(a, 2)
				: r != null ? title(f(r, 3)) + ", sung by " + f(r, 2)
				: v != null ? f(v, 3)
				: u != null ? u[1] : null;
	}

	static boolean matches(String name, String term) {
		if (term.isEmpty())
			return false;
		for (String w : term.split("\\s+"))
			if (!name.toLowerCase(Locale.ROOT).contains(w))
				return false;
		return true;
	}

	// one page of rows, with total_pages and current_page, as the app asks by recordsPerPage and pageNumber
	static String paged(Map<String, String> q, String container, List<String> rows, String... kv) {
		int per = Math.max(1, num(q.get("recordsPerPage"), 20)), page = Math.max(1, num(q.get("pageNumber"), 1));
		int pages = Math.max(1, (rows.size() + per - 1) / per);
		List<String> part = rows.subList(Math.min(rows.size(), (page - 1) * per), Math.min(rows.size(), page * per));
		return el("dradalin", el(container, String.join("", part)),
				concat(kv, "total_pages", "" + pages, "current_page", "" + page));
	}

	/**
	 * Pages, images and audio that the replies link to
	 */
	static String page(String path, Map<String, String> q) {
		String[] p = path.split("/");
		String id = p.length > 3 ? URLDecoder.decode(p[3], UTF_8) : "", t = title(id);
		switch (p.length > 2 ? p[2] : "") {
		case "lyrics":
			return t == null ? null : html("Lyrics: " + t, f(ids.get("track:" + id), 5).contains("l")
					? "<p>The words of " + esc(t) + ".</p>" : "<p>No lyrics were found for " + esc(t) + ".</p>");
		case "buy":
			return t == null ? null
					: html("Buy " + t, "<p>" + esc(t) + " at " + esc(q.getOrDefault("store", "the store")) + ".</p>");
		case "download":
			for (String[] r : rows("update"))
				if (f(r, 4).equals(id))
					return html("MotoRadar " + id, "<p>" + esc(f(r, 5)) + "</p>");
			return null;
		default:
			return t == null ? null : html(t, "<p>" + esc(t) + " on MotoRadar.</p>");
		}
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n"
				+ body + "\n</body></html>\n";
	}

	// the last part of a path without its extension and photo number: /image/artist/A1_2.png -> A1
	static String name(String path) {
		return URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1).replaceAll("(_\\d+)?\\.[a-z]+$", ""), UTF_8);
	}

	// a plain square PNG, its colour taken from the path
	static byte[] png(String path, int width) throws IOException {
		int c = path.hashCode();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < width; y++) {
			raw.write(0); // no filter
			for (int i = 0; i < width; i++) {
				raw.write(64 + (c & 0x7F));
				raw.write(64 + (c >> 8 & 0x7F));
				raw.write(64 + (c >> 16 & 0x7F));
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw.toByteArray());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(width).put((byte) 8).put((byte) 2).array());
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(UTF_8));
		crc.update(data);
		png.write(ByteBuffer.allocate(4).putInt(data.length).array());
		png.write(type.getBytes(UTF_8));
		png.write(data);
		png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	// one second of a tone, 8000 Hz 16-bit mono WAV, its pitch taken from the path
	static byte[] wav(String path) {
		int rate = 8000, n = rate;
		double hz = 300 + Math.floorMod(path.hashCode(), 500);
		ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(UTF_8)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(UTF_8)).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(UTF_8)).putInt(2 * n);
		for (int i = 0; i < n; i++)
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
		return b.array();
	}

	/**
	 * Small helpers
	 */
	static String f(String[] r, int i) {
		return r != null && i < r.length ? r[i] : "";
	}

	static List<String[]> rows(String kind) {
		return kinds.getOrDefault(kind, new ArrayList<String[]>());
	}

	static List<String> list(String s) {
		return s.isBlank() ? new ArrayList<String>() : Arrays.asList(s.trim().split("\\s+"));
	}

	static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static String[] concat(String[] a, String... b) {
		String[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		for (String p : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = p.split("=", 2);
			if (!p.isEmpty())
				q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		return q;
	}

	static String enc(String s) {
		return URLEncoder.encode(s, UTF_8);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// <name k1="v1" ...>body</name>, or <name .../> when body is null
	static String el(String name, String body, String... kv) {
		StringBuilder s = new StringBuilder("<").append(name);
		for (int i = 0; i < kv.length; i += 2)
			s.append(' ').append(kv[i]).append("=\"").append(esc(kv[i + 1])).append('"');
		if (body == null)
			return s.append("/>").toString();
		return s.append('>').append(body).append("</").append(name).append('>').toString();
	}

	static void xml(HttpExchange x, int status, String body) throws IOException {
		body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body + "\n";
		send(x, status, "text/xml; charset=utf-8", body.getBytes(UTF_8));
	}

	static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length);
		x.getResponseBody().write(body);
		x.getResponseBody().close();
	}
}
