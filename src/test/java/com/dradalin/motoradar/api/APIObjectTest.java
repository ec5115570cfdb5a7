/*
 * Exercises the API layer without screens: XML parsed into nested APIObject subclasses, the
 * database-backed APICache and its expiry, a fetch repeated on a set address, and the indexes the
 * Database schema creates. Tests that touch the cache or a fetch first put the application into
 * Registry under "context" and open their own SQLiteDatabase. The fetch test also calls
 * StandInServer.freshStart() before the app asks the server anything.
 */
package com.dradalin.motoradar.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dradalin.motoradar.Registry;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.db.APICacheDbAdapter;
import com.dradalin.motoradar.db.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APIObjectTest {

	@Test
	public void loadFillsNestedSubObjectsOfTheNewClasses() {
		APIArtistInformation artist = new APIArtistInformation();
		artist.load("<dradalin><artist artist_id=\"A1\" artist_name=\"Band\">"
				+ "<artist_images><image url=\"http://h/1.png\"/><image url=\"http://h/2.png\"/></artist_images>"
				+ "</artist></dradalin>");
		assertEquals("A1", artist.getId());
		// Children are grouped by the class they parse into: artist_images becomes one
		// APIArtistImages object, and its two image elements become two APIImage objects in
		// document order.
		APIObject[] images = artist.getSubObjects("APIArtistImages")[0].getSubObjects("APIImage");
		assertEquals(2, images.length);
		assertEquals("http://h/2.png", images[1].getString("url"));

		APIAlbumInformation album = new APIAlbumInformation();
		album.load("<dradalin><album album_id=\"AL1\" album_name=\"Record\"><tracks>"
				+ "<track track_id=\"T1\" track_name=\"One\"><artists><artist artist_id=\"A1\"/></artists></track>"
				+ "<track track_id=\"T2\" track_name=\"Two\"/></tracks></album></dradalin>");
		// The tracks inside the tracks element are reached directly as APITrack on the album. T2,
		// which has no artists element, still counts, giving 2.
		APIObject[] tracks = album.getSubObjects("APITrack");
		assertEquals(2, tracks.length);
		assertEquals("A1", tracks[0].getSubObjects("APIArtist")[0].getId());

		APIArtistTopTracks top = new APIArtistTopTracks();
		top.load("<dradalin total_pages=\"3\" current_page=\"1\"><track track_id=\"T1\"/></dradalin>");
		// Attributes of the root dradalin element are read from the object itself: total_pages is
		// 3, and the 0 is the default used when the attribute is absent.
		assertEquals(3, (int) top.getInt("total_pages", 0));
		assertEquals(1, top.getSubObjects("APITrack").length);
	}

	@Test
	public void cacheReturnsStoredObjectAndDropsExpiredOne() throws Exception {
		Registry.put("context", RuntimeEnvironment.getApplication());
		SQLiteDatabase sdb = new Database(RuntimeEnvironment.getApplication()).open();
		// APICache.getInstance is given the open database; the fetch test below calls it again to
		// look into the same rows.
		APICache cache = APICache.getInstance(sdb);

		APITrack track = new APITrack();
		track.load("<track track_id=\"T1\" track_name=\"One\"/>");
		cache.put("http://h/?method=getTrackInformation&track_id=T1", track);
		// The whole request address is the key: the same address with track_id=T2 finds nothing.
		assertEquals("One", cache.get("http://h/?method=getTrackInformation&track_id=T1").getString("track_name"));
		assertNull(cache.get("http://h/?method=getTrackInformation&track_id=T2"));

		ContentValues old = new ContentValues();
		// 25 * 60 * 60 * 1000 = 90,000,000 ms, i.e. 25 hours ago. The null where clause rewrites
		// every row, and the get below then returns null, so an entry of that age counts as
		// expired.
		old.put(APICacheDbAdapter.KEY_TIMESTAMP, System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
		sdb.update(APICacheDbAdapter.DATABASE_TABLE, old, null, null);
		assertNull(cache.get("http://h/?method=getTrackInformation&track_id=T1"));
	}

	@Test
	public void aSetUrlFetchedTwiceAsksTheSameAddressAndABrokenReplyIsNotKept() throws Exception {
		StandInServer.freshStart();
		Registry.put("context", RuntimeEnvironment.getApplication());
		SQLiteDatabase sdb = new Database(RuntimeEnvironment.getApplication()).open();
		APIVideos videos = new APIVideos();
		videos.setUrl(StandInServer.baseUrl() + "v2/?method=getVideos&track_id=T1");
		videos.setParam("page", "1");
		assertTrue(videos.fetch(sdb));
		String first = videos.getUrl();
		// The second fetch asks the same address with &log_only=1 appended, so the stored URL
		// differs from the first only by that suffix.
		assertTrue(videos.fetch(sdb));
		assertEquals(first + "&log_only=1", videos.getUrl());

		// the server knows no such track: its reply holds no track element
		APITrackInformation missing = new APITrackInformation();
		missing.setId("T404");
		// fetch returns false when the reply holds no track element, and no cache entry is kept
		// under the address it asked.
		assertFalse(missing.fetch(sdb));
		assertNull(APICache.getInstance(sdb).get(missing.getUrl()));
	}

	@Test
	public void databaseIndexesTheCachesAndTheHistory() {
		SQLiteDatabase sdb = new Database(RuntimeEnvironment.getApplication()).open();
		// sqlite_master keeps the CREATE statement of each index; automatic indexes have null sql
		// and are left out. Each row reads table name, a dot, then the statement, e.g.
		// api_cache.CREATE INDEX ...
		Cursor c = sdb.rawQuery("select tbl_name || '.' || sql from sqlite_master where type = 'index' and sql is not null", null);
		StringBuilder indexes = new StringBuilder();
		while (c.moveToNext()) {
			indexes.append(c.getString(0)).append('\n');
		}
		c.close();
		for (String expected : new String[] { "api_cache.CREATE INDEX apiCacheTimestampIndex ON api_cache (timestamp)",
				"image_cache.CREATE INDEX timestampIndex ON image_cache (timestamp)",
				"search_history.CREATE INDEX searchHistoryTimestampIndex ON search_history (timestamp)",
				"search_history.CREATE INDEX searchStatusIndex ON search_history (search_status)" }) {
			// All indexes found are passed as the failure message, so a missing one shows against
			// what exists.
			assertTrue(indexes.toString(), indexes.toString().contains(expected));
		}
	}
}
