/*
 * Lists videos received as a serialized array. Each row shows a thumbnail, title, formatted
 * posting date, view count and duration. Tapping a row sends an exit log and opens the video's URL
 * with an ACTION_VIEW intent. The raw array is kept for saved state and copied into a typed array,
 * which backs the adapter and is indexed by list position.
 */
package com.dradalin.motoradar.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewVideosList extends MidomiListActivity {
	Thread getThumbnailsThread;
	final Handler getThumnailsThreadHandler = new Handler();
	
	APIObject[] videos;
	/**
	 * Holds the array exactly as read from the bundle so it can be saved again unchanged; videos
	 * holds the same elements cast to APIObject.
	 */
	Object[] arr;
	
	TrackVideosListAdapter adapter;
	/**
	 * Set at the start of onCreate; the adapter uses it to call loadImageAsync on this activity.
	 */
	ViewVideosList myObj;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myObj = this;
		setContentView(R.layout.basic_list);
		setQuickSearchButton();
		
		TextView headerText = (TextView) findViewById(R.id.headerText);
		headerText.setText(getResources().getString(R.string.videos));
		
		Bundle extras = getIntent().getExtras();
		// Saved state wins over the "apiVideos" extra. If neither is present, arr.length below
		// throws.
		arr = savedInstanceState != null ? (Object[]) savedInstanceState.getSerializable("arr") : null;
		if (arr == null)
			arr = extras != null ? (Object[]) extras.getSerializable("apiVideos") : null;
		
		int len = arr.length;
		videos = new APIObject[len];
		for(int i = 0; i < len; i++)
			videos[i] = (APIObject) arr[i];
		
		// Must come after videos is filled, because the adapter is constructed over that array.
		adapter = new TrackVideosListAdapter(this);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("arr", arr);
	}
	    
	protected void onListItemClick(ListView parent, View v, int position, long id) {
    	super.onListItemClick(parent, v, position, id);
    	
    	APILog o = new APILog();
		o.setMethod("exit");
		o.setParam("type", "video");
		o.setParam("format", "youtube");
		o.setParam("from", "videos");
		o.setParam("url", videos[position].getString("video"));
		// List positions are zero-based, but the log receives them one-based, so the first row is
		// sent as "1".
		o.setParam("position", String.valueOf(position + 1));
		o.sendAsync();
    	
    	Uri uri = Uri.parse(videos[position].getString("video"));
    	Intent i = new Intent(Intent.ACTION_VIEW, uri);
    	startActivity(i);
    }
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		OptionsMenu optionsMenu = new OptionsMenu(this, menu);
    	optionsMenu.setInnerPageMenu();
		
        return true;
    }
	
	class TrackVideosListAdapter extends ArrayAdapter<APIObject> {
		Activity context;
		
		TrackVideosListAdapter(Activity context) {
			super(context, R.layout.videos_list_row, videos);
			this.context = context;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			// Inflates a new row only when there is no recycled view to reuse.
			if (row == null) {
				row = context.getLayoutInflater().inflate(R.layout.videos_list_row, null);
			}
			
			ImageView video_thumbnail = (ImageView) row.findViewById(R.id.video_thumbnail);
			APIObject[] thumbnails = videos[position].getSubObjects("APIThumbnail");
			
			// Only the first thumbnail is used; with none, no image load is started for this row.
			if (thumbnails.length > 0)
				myObj.loadImageAsync(thumbnails[0].getString("url"), video_thumbnail);
				
			TextView video_title = (TextView) row.findViewById(R.id.video_title);
			video_title.setText(videos[position].getString("title"));
			
			String created = videos[position].getString("created");
			// Reads the year from characters 0–3, the month from 5–6 and the day from 8–9. The
			// deprecated Date constructor takes the year minus 1900 and a zero-based month, hence
			// the two subtractions. Strings shorter than 10 characters are shown as they are.
			if (created.length() >= 10) {
				Date d = new Date(Integer.parseInt(created.substring(0, 4)) - 1900,
						Integer.parseInt(created.substring(5, 7)) - 1,
						Integer.parseInt(created.substring(8, 10)));
				// Formats as an abbreviated month name, an unpadded day and a four-digit year,
				// using the default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
				created = sdf.format(d);
			}
			
			TextView date_posted = (TextView) row.findViewById(R.id.date_posted);
			date_posted.setText(String.format(getResources().getString(R.string.video_date_posted, created)));
			
			TextView num_views = (TextView) row.findViewById(R.id.num_views);
			num_views.setText(String.format(getResources().getString(R.string.video_views, videos[position].getString("views_count"))));
			
			TextView duration = (TextView) row.findViewById(R.id.duration);
			// The duration must be an integer number of seconds; any other text throws
			// NumberFormatException.
			duration.setText(Util.secondsToTime(Integer.parseInt(videos[position].getString("duration"))));
			
			return(row);
		}
	}
}
