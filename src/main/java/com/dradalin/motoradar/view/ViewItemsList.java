/*
 * Shows up to five kinds of API results (tracks, artists, albums, users and recordings) as one
 * scrolling list split into sections. onCreate takes each container from the saved state or the
 * intent extras and pulls out its sub-object array. setListObjects then flattens everything into
 * listObjects in the order set by order, adding headers, clip links, next-page links and optional
 * inline messages. MyListAdapter draws each ListObject by its row type. onListItemClick opens a
 * detail screen, rebuilds the list to unclip a section, or calls loadNextPage, which fetches
 * asynchronously and splices the new rows in. listObjects is the adapter's own backing list, so
 * every change to it is followed by notifyDataSetChanged.
 */
package com.dradalin.motoradar.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.audio.AudioPlayer;
import com.dradalin.motoradar.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

public class ViewItemsList extends MidomiListActivity
{
	/**
	 * Created in onCreate only after setListObjects has filled listObjects, and wraps that same
	 * list instance.
	 */
	MyListAdapter adapter;
	/**
	 * Flat list of every visible row. The adapter is built on this exact object, so the code
	 * always edits it in place (clear, add, remove) rather than assigning a new list.
	 */
	ArrayList<ListObject> listObjects = new ArrayList<ListObject>();
	/**
	 * Each container holds one section's paging attributes (total_pages, current_page) plus its
	 * sub-objects. Only the containers are written in onSaveInstanceState; the arrays are derived
	 * from them again in onCreate.
	 */
	APIObject tracksContainer;
	/**
	 * The arrays start empty rather than null, so a section with no container is skipped by the
	 * length check in setListObjects.
	 */
	APIObject[] tracks = new APIObject[0];
	APIObject artistsContainer;
	APIObject[] artists = new APIObject[0];
	APIObject albumsContainer;
	APIObject[] albums = new APIObject[0];
	APIObject usersContainer;
	APIObject[] users = new APIObject[0];
	APIObject recordingsContainer;
	APIObject[] recordings = new APIObject[0];	
	/**
	 * Passed to fetchAsync when a further page is requested.
	 */
	final Handler handler = new Handler();
	/**
	 * A null title or text means no inline message row; either one being non-null is enough to add
	 * the row.
	 */
	String messageInlineTitleTop;
	String messageInlineTextTop;
	String messageInlineTitleBottom;
	String messageInlineTextBottom;
	/**
	 * Reference to this activity, used inside the adapter for the audio player registry and
	 * asynchronous image loading.
	 */
	MidomiListActivity myObj;
	/**
	 * When clipping is on, a section shows at most clipPoint rows, followed by an unclip link,
	 * until its unclip flag is set.
	 */
	boolean enableClipping = false;
	boolean enablePaging = false;
	int clipPoint = 3;
	/**
	 * Set by clicking an unclip link. They are not saved with the instance state, so clipping
	 * applies again after a rotation. unclipTracks also controls the recordings section.
	 */
	boolean unclipTracks = false;
	boolean unclipArtists = false;
	boolean unclipAlbums = false;
	boolean unclipUsers = false;
	/**
	 * Section order as TYPE_ constants. Values that match no case are ignored by the switch in
	 * setListObjects, and a repeated value adds that section twice.
	 */
	public int[] order = null;
	/**
	 * Forwarded as an extra to every screen opened from a row click.
	 */
	String search_id = null;
	
	// constants
	static final int THUMBNAIL_WIDTH = 40;
	/**
	 * Section kinds, stored in ListObject.apiObjectType. They use the same numbers 1 to 5 as the
	 * ListObject row kinds, so the two sets must not be compared with each other.
	 */
	public static final int TYPE_ARTIST = 1;
    public static final int TYPE_TRACK = 2;
    public static final int TYPE_ALBUM = 3;
    public static final int TYPE_USER = 4;
    public static final int TYPE_RECORDING = 5;
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_list);
        setQuickSearchButton();
        
        // Kept so the inner adapter and its listeners can reach this activity's audio player and
        // image helpers.
        myObj = this;
        
        // containsKey is called on this directly below, so the screen expects to be started with
        // an intent that carries extras.
        Bundle extras = getIntent().getExtras();
        
        // Header text at top of screen
        if(extras.containsKey("header_text"))
        {
        	TextView headerText = (TextView) findViewById(R.id.headerText);
        	headerText.setText(extras.getString("header_text"));
        }      
        
        // Suggested order for objects is default, but not required
        if(extras.containsKey("order"))
        {
        	// Expected to be an int array of TYPE_ constants; when absent, setListObjects supplies
        	// the default order.
        	order = (int[]) extras.getSerializable("order");
        }      
        
        // Search ID, if passed in (usually from search result)
        if(extras.containsKey("search_id"))
        {
        	search_id = extras.getString("search_id");
        }      
        
        // Optional Messages at top of screen
        messageInlineTitleTop = savedInstanceState != null ? savedInstanceState.getString("messageInlineTitleTop") : null;
        // A value from the saved bundle takes priority. Otherwise the extra is used only if it is
        // non-blank after trimming, so "  " leaves the field null and no message row is added.
        if(messageInlineTitleTop == null)
        {
            if(extras.containsKey("message_inline_title_top") && extras.getString("message_inline_title_top").trim().length() > 0)
        	{
        		messageInlineTitleTop = extras.getString("message_inline_title_top").trim();
        	}
        }
        messageInlineTextTop = savedInstanceState != null ? savedInstanceState.getString("messageInlineTextTop") : null;
        if(messageInlineTextTop == null)
        {
            if(extras.containsKey("message_inline_text_top") && extras.getString("message_inline_text_top").trim().length() > 0)
        	{
        		messageInlineTextTop = extras.getString("message_inline_text_top").trim();
        	}
        }
        
        // Optional Messages at bottom of screen
        messageInlineTitleBottom = savedInstanceState != null ? savedInstanceState.getString("messageInlineTitleBottom") : null;
        if(messageInlineTitleBottom == null)
        {
            if(extras.containsKey("message_inline_title_bottom") && extras.getString("message_inline_title_bottom").trim().length() > 0)
        	{
        		messageInlineTitleBottom = extras.getString("message_inline_title_bottom").trim();
        	}
        }
        messageInlineTextBottom = savedInstanceState != null ? savedInstanceState.getString("messageInlineTextBottom") : null;
        if(messageInlineTextBottom == null)
        {
            if(extras.containsKey("message_inline_text_bottom") && extras.getString("message_inline_text_bottom").trim().length() > 0)
        	{
        		messageInlineTextBottom = extras.getString("message_inline_text_bottom").trim();
        	}
        }
        
        // Optional enable_clipping flag
        if(extras.containsKey("enable_clipping"))
        {
        	// The clipping and paging flags come only from extras, never from saved state.
        	enableClipping = extras.getBoolean("enable_clipping");
        }      
        
        // Optional enable_paging flag
        if(extras.containsKey("enable_paging"))
        {
        	enablePaging = extras.getBoolean("enable_paging");
        }      

		// Restore state if available (rotation)
		if (savedInstanceState != null)
		{
			tracksContainer = (APIObject) savedInstanceState.getSerializable("tracks");
		} 
		
		// Retrieve any tracks APIObject we were passed
		if(tracksContainer == null)
		{
		    // Saved state wins over extras, so after a rotation the container, which may hold rows
		    // from later pages, is used instead of the original extra.
		    tracksContainer = extras != null ? (APIObject)extras.getSerializable("tracks") : null;
		}
		
		// Retrieve the APITrack object arrays, if any
		if(tracksContainer != null)
		{
			// Derived from the container each time, so the array always matches whatever container
			// was restored.
			tracks = tracksContainer.getSubObjects("APITrack");
		}
		
		// Restore state if available (rotation)
		if (savedInstanceState != null)
		{
			artistsContainer = (APIObject) savedInstanceState.getSerializable("artists");
		} 
		
		// Retrieve any artists APIObject we were passed
		if(artistsContainer == null)
		{
			artistsContainer = extras != null ? (APIObject)extras.getSerializable("artists") : null;
		}
		
		// Retrieve the APIArtist object arrays, if any
		if(artistsContainer != null)
		{
			artists = artistsContainer.getSubObjects("APIArtist");
		}
		
		// Restore state if available (rotation)
		if (savedInstanceState != null)
		{
			albumsContainer = (APIObject) savedInstanceState.getSerializable("albums");
		} 
		
		// Retrieve any albums APIObject we were passed
		if(albumsContainer == null)
		{
			albumsContainer = extras != null ? (APIObject)extras.getSerializable("albums") : null;
		}
		
		// Retrieve the APIAlbum object arrays, if any
		if(albumsContainer != null)
		{
			albums = albumsContainer.getSubObjects("APIAlbum");
		}
		
		// Restore state if available (rotation)
		if (savedInstanceState != null)
		{
			usersContainer = (APIObject) savedInstanceState.getSerializable("users");
		} 
		
		// Retrieve any users APIObject we were passed
		if(usersContainer == null)
		{
			usersContainer = extras != null ? (APIObject)extras.getSerializable("users") : null;
		}
		
		// Retrieve the APIUser object arrays, if any
		if(usersContainer != null)
		{
			users = usersContainer.getSubObjects("APIUser");
		}
		
		// Restore state if available (rotation)
		if (savedInstanceState != null)
		{
			recordingsContainer = (APIObject) savedInstanceState.getSerializable("recordings");
		} 
		
		// Retrieve any recordings APIObject we were passed
		if(recordingsContainer == null)
		{
			recordingsContainer = extras != null ? (APIObject)extras.getSerializable("recordings") : null;
		}
		
		// Retrieve the APITrack object arrays of the recordings, if any
		if(recordingsContainer != null)
		{
			// Recordings are stored as APITrack sub-objects, the same name the tracks section
			// uses.
			recordings = recordingsContainer.getSubObjects("APITrack");
		}

		// Don't use animation cache (causes flickering on items while scrolling)
        ((ListView) findViewById(android.R.id.list)).setAnimationCacheEnabled(false);
        
		// Setup list rows
		setListObjects();

		// Setup list view
        adapter = new MyListAdapter(this);
        // The list is filled before the adapter is attached, so the first layout already shows
        // every row.
        setListAdapter(adapter);
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	    // Only the five containers are saved. The inline messages and unclip flags go through
	    // onCreate again from the extras or their defaults.
	    outState.putSerializable("tracks", tracksContainer);
	    outState.putSerializable("artists", artistsContainer);
	    outState.putSerializable("albums", albumsContainer);
	    outState.putSerializable("users", usersContainer);
	    outState.putSerializable("recordings", recordingsContainer);
	}
	
	/**
	 * Rebuilds every row from the current arrays and flags. Callers must call
	 * adapter.notifyDataSetChanged afterwards, as onListItemClick does after an unclip.
	 */
	protected void setListObjects()
	{
		// Cleared and refilled in place, because the adapter keeps this same list instance.
		listObjects.clear();
		
		// If no order array passed in, set the default order
		if (order == null)
		{
			// Replacing the null order here means later rebuilds reuse this array, and the check
			// runs only once.
			int defaultOrder[] = { TYPE_TRACK, TYPE_ARTIST, TYPE_ALBUM, TYPE_USER, TYPE_RECORDING }; 
			order = defaultOrder;
		}
		
		// Add optional message to top of screen
		if(messageInlineTitleTop != null || messageInlineTextTop != null)
		{
			// The top message always becomes row 0 when present, ahead of every section.
			listObjects.add(new ListObject(ListObject.TYPE_INLINE_MESSAGE, messageInlineTitleTop, messageInlineTextTop));
		}

		// Each pass handles one order entry. For a non-empty section it emits a header, its item
		// rows (or the first clipPoint rows plus an unclip link), then a next-page link when
		// paging is on and more pages exist.
		int len = order.length;
		for (int j=0; j<len; j++) {
		
		    switch(order[j])
		    {
		    case TYPE_ARTIST:
				if(artists != null && artists.length > 0)
				{
					listObjects.add(new ListObject(ListObject.TYPE_HEADER, getResources().getString(R.string.artists)));
					int num_artists = artists.length;
					for(int i=0; i<num_artists; i++)
					{
						// With clipping on and five artists, rows 0 to 2 are added; at i = 3 an
						// unclip link is added and the loop stops. With exactly three artists i
						// never reaches 3, so no link is added.
						if(enableClipping && i >= clipPoint && !unclipArtists)
						{
							listObjects.add(new ListObject(ListObject.TYPE_UNCLIP_LINK, null, TYPE_ARTIST));
							break;
						}
						else
						{
							listObjects.add(new ListObject(ListObject.TYPE_APIOBJECT, artists[i], TYPE_ARTIST));
						}
					}
					if(enablePaging)
					{
						// If there are more artists, show a link to load more
						int total_pages = artistsContainer.getInt("total_pages", 0);
						int current_page = artistsContainer.getInt("current_page", 0);
						if(total_pages > current_page)
						{
							listObjects.add(new ListObject(ListObject.TYPE_NEXT_PAGE_LINK, null, TYPE_ARTIST));
						}
					}
				}
				break;
			case TYPE_TRACK:
					if(tracks != null && tracks.length > 0)
					{
						listObjects.add(new ListObject(ListObject.TYPE_HEADER, getResources().getString(R.string.songs)));
						int num_tracks = tracks.length;
						for(int i=0; i<num_tracks; i++)
						{
							if(enableClipping && i >= clipPoint && !unclipTracks)
							{
								listObjects.add(new ListObject(ListObject.TYPE_UNCLIP_LINK, null, TYPE_TRACK));
								break;
							}
							else
							{
								listObjects.add(new ListObject(ListObject.TYPE_APIOBJECT, tracks[i], TYPE_TRACK));
							}
						}
						if(enablePaging)
						{
							// If there are more tracks, show a link to load more
							int total_pages = tracksContainer.getInt("total_pages", 0);
							int current_page = tracksContainer.getInt("current_page", 0);
							if(total_pages > current_page)
							{
								listObjects.add(new ListObject(ListObject.TYPE_NEXT_PAGE_LINK, null, TYPE_TRACK));
							}
						}
					}
				break;
				case TYPE_ALBUM:
					if(albums != null && albums.length > 0)
					{
						listObjects.add(new ListObject(ListObject.TYPE_HEADER, getResources().getString(R.string.albums)));
						int num_albums = albums.length;
						for(int i=0; i<num_albums; i++)
						{
							if(enableClipping && i >= clipPoint && !unclipAlbums)
							{
								listObjects.add(new ListObject(ListObject.TYPE_UNCLIP_LINK, null, TYPE_ALBUM));
								break;
							}
							else
							{
								listObjects.add(new ListObject(ListObject.TYPE_APIOBJECT, albums[i], TYPE_ALBUM));
							}
						}
						if(enablePaging)
						{
							// If there are more albums, show a link to load more
							int total_pages = albumsContainer.getInt("total_pages", 0);
							int current_page = albumsContainer.getInt("current_page", 0);
							if(total_pages > current_page)
							{
								listObjects.add(new ListObject(ListObject.TYPE_NEXT_PAGE_LINK, null, TYPE_ALBUM));
							}
						}
					}
					break;
				case TYPE_USER:
					if(users != null && users.length > 0)
					{
						listObjects.add(new ListObject(ListObject.TYPE_HEADER, getResources().getString(R.string.midomi_dot_com_users)));
						int num_users = users.length;
						for(int i=0; i<num_users; i++)
						{
							if(enableClipping && i >= clipPoint && !unclipUsers)
							{
								listObjects.add(new ListObject(ListObject.TYPE_UNCLIP_LINK, null, TYPE_USER));
								break;
							}
							else
							{
								listObjects.add(new ListObject(ListObject.TYPE_APIOBJECT, users[i], TYPE_USER));
							}
						}
						if(enablePaging)
						{
							// If there are more users, show a link to load more
							int total_pages = usersContainer.getInt("total_pages", 0);
							int current_page = usersContainer.getInt("current_page", 0);
							if(total_pages > current_page)
							{
								listObjects.add(new ListObject(ListObject.TYPE_NEXT_PAGE_LINK, null, TYPE_USER));
							}
						}
					}
					break;
                case TYPE_RECORDING:
                    if(recordings != null && recordings.length > 0)
                    {
                        // Recordings reuse the songs header string and the tracks clip flag, but
                        // their rows carry TYPE_RECORDING.
                        listObjects.add(new ListObject(ListObject.TYPE_HEADER, getResources().getString(R.string.songs)));
                        int num_recordings = recordings.length;
                        for(int i=0; i<num_recordings; i++)
                        {
                            if(enableClipping && i >= clipPoint && !unclipTracks)
                            {
                                listObjects.add(new ListObject(ListObject.TYPE_UNCLIP_LINK, null, TYPE_RECORDING));
                                break;
                            }
                            else
                            {
                                listObjects.add(new ListObject(ListObject.TYPE_APIOBJECT, recordings[i], TYPE_RECORDING));
                            }
                        }
                        if(enablePaging)
                        {
                            // If there are more recordings, show a link to load more
                            int total_pages = recordingsContainer.getInt("total_pages", 0);
                            int current_page = recordingsContainer.getInt("current_page", 0);
                            if(total_pages > current_page)
                            {
                                listObjects.add(new ListObject(ListObject.TYPE_NEXT_PAGE_LINK, null, TYPE_RECORDING));
                            }
                        }
                    }
                    break;
		    }
        
		} // end for
	
		// Add optional message to bottom of screen
		if(messageInlineTitleBottom != null || messageInlineTextBottom != null)
		{
			// The bottom message is always the last row when present.
			listObjects.add(new ListObject(ListObject.TYPE_INLINE_MESSAGE, messageInlineTitleBottom, messageInlineTextBottom));
		}
	}
	
	/**
	 * Picks the container for the section type and asks it for the page after current_page. It
	 * registers a callback that swaps the section's next-page link for the fetched rows, then
	 * starts the fetch. An unknown type returns before anything is changed.
	 */
	protected void loadNextPage(final int type)
	{
		APIObject apiContainer = null;
		final String subObjectName;
		switch(type)
		{
			case TYPE_ARTIST:
				apiContainer = artistsContainer;
				subObjectName = "APIArtist";
				break;
			case TYPE_TRACK:
				apiContainer = tracksContainer;
				subObjectName = "APITrack";
				break;
			case TYPE_ALBUM:
				apiContainer = albumsContainer;
				subObjectName = "APIAlbum";
				break;
			case TYPE_USER:
				apiContainer = usersContainer;
				subObjectName = "APIUser";
				break;
            case TYPE_RECORDING:
                apiContainer = recordingsContainer;
                subObjectName = "APITrack";
                break;
			default:
				return;
		};
		
		// Set the page number param
		int current_page = apiContainer.getInt("current_page", 0);
		apiContainer.setParam("pageNumber", String.valueOf(current_page+1));
		// The rows loaded so far, which the fetch replaces in the container
		final APIObject[] shown = apiContainer.getSubObjects(subObjectName);
		
		apiContainer.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
			@Override
			public void onFetchComplete(APIObject fetched) 
			{
				// Remove the section's Load More Row; the new rows take its place
				int at = listObjects.size()-1;
				while(listObjects.get(at).type != ListObject.TYPE_NEXT_PAGE_LINK || listObjects.get(at).apiObjectType != type)
					at--;
				// After the removal, at is the index where the first new row goes.
				listObjects.remove(at);
				
				// Add the new rows
				Util.log("subObject: "+subObjectName);
				APIObject[] subObjects = fetched.getSubObjects(subObjectName);
				// The container and the section's array keep every page's rows, so that a rebuild by
				// setListObjects (an unclip link, or onCreate after a rotation) shows them all
				APIObject[] all = Arrays.copyOf(shown, shown.length + subObjects.length);
				System.arraycopy(subObjects, 0, all, shown.length, subObjects.length);
				fetched.setSubObjects(subObjectName, all);
				// The section's array is updated too, so a later setListObjects call, such as one
				// triggered by an unclip, shows every loaded row.
				switch(type)
				{
					case TYPE_ARTIST: artists = all; break;
					case TYPE_TRACK: tracks = all; break;
					case TYPE_ALBUM: albums = all; break;
					case TYPE_USER: users = all; break;
					case TYPE_RECORDING: recordings = all; break;
				}
				int num_subObjects = subObjects.length;
				for(int i=0; i<num_subObjects; i++)
				{
					// Post-incrementing at keeps the new rows in fetch order and leaves at just
					// past the last one.
					listObjects.add(at++, new ListObject(ListObject.TYPE_APIOBJECT, subObjects[i], type));
				}
				
				// If there are more objects, show a link to load more
				int total_pages = fetched.getInt("total_pages", 0);
				int current_page = fetched.getInt("current_page", 0);
				if(total_pages > current_page)
				{
					// Inserted at at, so the new link sits directly after this page's rows and
					// before the next section.
					listObjects.add(at, new ListObject(ListObject.TYPE_NEXT_PAGE_LINK, null, type));
				}
				
				// Update the view
				adapter.notifyDataSetChanged();
			}
		});      		
		// Results arrive only through the listener registered above; this call itself does not
		// change listObjects.
		apiContainer.fetchAsync(getDatabase(), handler);
	}
	
    @Override
    protected void onListItemClick(ListView parent, View v, int position, long id) 
    {
    	super.onListItemClick(parent, v, position, id);

		// Every intent carries from, and search_id when one was given, whatever kind of row was
		// clicked.
		Intent i = new Intent();
		i.putExtra("from", from);

		if(search_id != null)
		{
			i.putExtra("search_id", search_id);
		}
		
		// Open appropriate details screen for this object
    	if(listObjects.get(position).type == ListObject.TYPE_APIOBJECT)
        {
        	if(listObjects.get(position).apiObjectType == TYPE_TRACK)
        	{
    			i.setClass(getApplicationContext(), ViewTrack.class);
    			// Tracks and recordings both pass their object under the apiTrack key, but they
    			// open different screens.
    			i.putExtra("apiTrack", listObjects.get(position).apiObject);
    			startActivity(i);
        	}
        	else if(listObjects.get(position).apiObjectType == TYPE_ARTIST)
        	{
    			i.setClass(getApplicationContext(), ViewArtist.class);
    			i.putExtra("apiArtist", listObjects.get(position).apiObject);
    			startActivity(i);
        	}
        	else if(listObjects.get(position).apiObjectType == TYPE_ALBUM)
        	{
    			i.setClass(getApplicationContext(), ViewAlbum.class);
    			i.putExtra("apiAlbum", listObjects.get(position).apiObject);
    			startActivity(i);
        	}
        	else if(listObjects.get(position).apiObjectType == TYPE_USER)
        	{
    			i.setClass(getApplicationContext(), ViewUser.class);
    			i.putExtra("apiUser", listObjects.get(position).apiObject);
    			startActivity(i);
        	}
            else if(listObjects.get(position).apiObjectType == TYPE_RECORDING)
            {
                i.setClass(getApplicationContext(), ViewRecording.class);
                i.putExtra("apiTrack", listObjects.get(position).apiObject);
                startActivity(i);
            }
        }
    	else if(listObjects.get(position).type == ListObject.TYPE_UNCLIP_LINK)
    	{
        	if(listObjects.get(position).apiObjectType == TYPE_TRACK)
        	{
        		unclipTracks = true;
        	}
        	else if(listObjects.get(position).apiObjectType == TYPE_ARTIST)
        	{
        		unclipArtists = true;
        	}
        	else if(listObjects.get(position).apiObjectType == TYPE_ALBUM)
        	{
        		unclipAlbums = true;
        	}
        	else if(listObjects.get(position).apiObjectType == TYPE_USER)
        	{
        		unclipUsers = true;
        	}
        	else if(listObjects.get(position).apiObjectType == TYPE_RECORDING)
        	{
        		// Recordings share the clipping flag with tracks
        		unclipTracks = true;
        	}
    		// Rebuilt from scratch with the flag set, so the section now lists every loaded row in
    		// place of the first clipPoint.
    		setListObjects();
    		adapter.notifyDataSetChanged();
    	}
    	else if(listObjects.get(position).type == ListObject.TYPE_NEXT_PAGE_LINK)
    	{
    		// The label is hidden and the progress bar shown until the fetch callback redraws the
    		// list.
    		v.findViewById(R.id.labelText).setVisibility(View.GONE);
    		v.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    		// The section type stored on the link row tells loadNextPage which container to page.
    		loadNextPage(listObjects.get(position).apiObjectType);
    	}
    	else if(listObjects.get(position).type == ListObject.TYPE_INLINE_MESSAGE)
        {
            // Any inline message row, top or bottom, opens the about screen. Header rows never
            // reach this method because isEnabled returns false for them.
            i.setClass(getApplicationContext(), ViewAbout.class);
            startActivity(i);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	// The shared options menu is configured in its inner-page form; returning true makes it
    	// show.
    	OptionsMenu optionsMenu = new OptionsMenu(this, menu);
    	optionsMenu.setInnerPageMenu();
        return true;
    }
    
	/**
	 * Adapter over listObjects. getView inflates a new row on every call and ignores convertView,
	 * so each row's layout is chosen freshly from its ListObject.
	 */
	protected class MyListAdapter extends ArrayAdapter<ListObject> {
		Activity context;

		MyListAdapter(Activity context) {
			// The row layout given here is not used for drawing, because getView inflates its own
			// layout for each row kind.
			super(context, R.layout.tracks_list_row, listObjects);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View row;
        	// Inline Message row
			if(listObjects.get(position).type == ListObject.TYPE_INLINE_MESSAGE)
			{
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.list_inline_message_row, null);
				TextView inlineMessageTitle = (TextView) row.findViewById(R.id.inlineMessageTitle);
				inlineMessageTitle.setText(listObjects.get(position).inlineMessageTitle);
				TextView inlineMessageText = (TextView) row.findViewById(R.id.inlineMessageText);
				inlineMessageText.setText(listObjects.get(position).inlineMessageText);
			}
			// Subheader row
        	else if(listObjects.get(position).type == ListObject.TYPE_HEADER)
			{
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.list_subheader_row, null);
				TextView subheaderText = (TextView) row.findViewById(R.id.subheader);
				subheaderText.setText(listObjects.get(position).headerText);
			}
        	// Unclip and next page link rows
        	else if(listObjects.get(position).type == ListObject.TYPE_UNCLIP_LINK || listObjects.get(position).type == ListObject.TYPE_NEXT_PAGE_LINK)
			{
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.list_load_more_row, null);
			}
        	// Tracks rows
			else if(listObjects.get(position).apiObjectType == TYPE_TRACK || listObjects.get(position).apiObjectType == TYPE_RECORDING)
			{
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.tracks_list_row, null);
				TextView track_name = (TextView) row.findViewById(R.id.track_name);
				track_name.setText(listObjects.get(position).apiObject.getString("track_name"));
				TextView artist_name = (TextView) row.findViewById(R.id.artist_name);
				APIObject[] artists = listObjects.get(position).apiObject.getSubObjects("APIArtist");

				// Recordings may carry the artist as a sub object instead of an attribute
				if (artists.length > 0)
				{
				    artist_name.setText(artists[0].getString("artist_name"));
				}
				else
				{
				    artist_name.setText(listObjects.get(position).apiObject.getString("artist_name"));
				}

				// User audio row
				boolean isUserAudio = false;
				
				ImageView play_button = (ImageView) row.findViewById(R.id.play_button);

				// Setup play button (recordings are not playable)
				String audio_preview_url = "";
				// A recording keeps the empty URL, so its button always gets the disabled icon and
				// no player is created.
				if(listObjects.get(position).apiObjectType == TYPE_TRACK)				
				{
					audio_preview_url = listObjects.get(position).apiObject.getString("audio_preview_url");
				}
				
				if(audio_preview_url.length() == 0)
				{
					play_button.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_sound_disabled));
				}
				else
				{
					// Create audio player unique to this play button and store it, so that we don't end up with multiple
					// audio player objects if the user scrolls
					String audioPlayerKey = String.valueOf(position)+"_"+audio_preview_url;
					AudioPlayer audioPlayer = myObj.getAudioPlayer(audioPlayerKey);
					if(audioPlayer == null) 
					{
						audioPlayer = myObj.registerAudioPlayer(audioPlayerKey, Uri.parse(audio_preview_url));
						if(isUserAudio)
						{
							audioPlayer.setPlayIcon(getResources().getDrawable(R.drawable.icon_sound_play_user));
						}
					}
					
					if(isUserAudio)
					{
						audioPlayer.disableLogging();
					}
					else
					{
						// Log parameters are set again on every bind, so they reflect the row's
						// current position.
						audioPlayer.apiLog.setParam("from", from);
						audioPlayer.apiLog.setParam("position", String.valueOf(position));
						audioPlayer.apiLog.setParam("track_id", listObjects.get(position).apiObject.getId());
					}
					audioPlayer.setButton(play_button);
					// Each player event redraws the list so play buttons show the current state;
					// starting playback also calls stopAllOtherAudioPlayers with this player.
					audioPlayer.setOnPlayInitListener(new AudioPlayer.OnPlayInitListener() {
						@Override
						public void onPlayInit(AudioPlayer player) 
						{
							_notifyDataSetChanged();
							stopAllOtherAudioPlayers(player);
						}
					});
					audioPlayer.setOnPlayStartListener(new AudioPlayer.OnPlayStartListener() {
						@Override
						public void onPlayStart(AudioPlayer player) 
						{
							_notifyDataSetChanged();
						}
					});
					audioPlayer.setOnStopListener(new AudioPlayer.OnStopListener() {
						@Override
						public void onStop(AudioPlayer player) 
						{
							_notifyDataSetChanged();
						}
					});
					audioPlayer.setOnPlayCompleteListener(new AudioPlayer.OnPlayCompleteListener() {
						@Override
						public void onPlayComplete(AudioPlayer player) 
						{
							_notifyDataSetChanged();
						}
					});
				}
			}
			// Artist rows
			else if(listObjects.get(position).apiObjectType == TYPE_ARTIST)
			{
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.artists_list_row, null);
				TextView artist_name = (TextView) row.findViewById(R.id.artist_name);
				artist_name.setText(listObjects.get(position).apiObject.getString("artist_name"));

				ImageView artist_image = (ImageView) row.findViewById(R.id.artist_image);
				// The thumbnail loads asynchronously into the freshly inflated ImageView, with the
				// URL resized to THUMBNAIL_WIDTH.
				myObj.loadImageAsync(Util.getResizedAPIImageUrl(listObjects.get(position).apiObject.getString("artist_primary_image"), THUMBNAIL_WIDTH), artist_image);
			}
			// Album rows
			else if(listObjects.get(position).apiObjectType == TYPE_ALBUM)
			{
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.albums_list_row, null);
				TextView album_name = (TextView) row.findViewById(R.id.album_name);
				album_name.setText(listObjects.get(position).apiObject.getString("album_name"));
				TextView artist_name = (TextView) row.findViewById(R.id.artist_name);
				artist_name.setText(listObjects.get(position).apiObject.getString("artist_name"));

				ImageView album_image = (ImageView) row.findViewById(R.id.album_image);
				myObj.loadImageAsync(Util.getResizedAPIImageUrl(listObjects.get(position).apiObject.getString("album_primary_image"), THUMBNAIL_WIDTH), album_image);
			}
			// User rows
			else
			{
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.users_list_row, null);
				TextView username = (TextView) row.findViewById(R.id.username);
				username.setText(listObjects.get(position).apiObject.getString("username"));

				ImageView user_image = (ImageView) row.findViewById(R.id.user_image);
				myObj.loadImageAsync(Util.getResizedAPIImageUrl(listObjects.get(position).apiObject.getString("user_primary_image"), THUMBNAIL_WIDTH), user_image);
			}
			return (row);
		}
        
        @Override
        public boolean isEnabled(int position) 
        {
        	// Header rows are the only disabled rows; links, items and inline messages all react
        	// to clicks.
        	if(listObjects.get(position).type == ListObject.TYPE_HEADER)
        	{
        		return false;
        	}
        	else
        	{
        		return true;
        	}
		};
		
		@Override
		public int getCount() 
		{
			// Counts the shared list directly, so rows added or removed by the callbacks show up
			// after notifyDataSetChanged.
			return listObjects.size();
		}
		
		/**
		 * Called by the audio player listeners created in getView to redraw the whole list.
		 */
		public void _notifyDataSetChanged()
		{
		    notifyDataSetChanged();
		}
	}
	
	/**
	 * One list row. type decides which fields matter: headerText for headers; the title and text
	 * for inline messages, either of which may be null; apiObject and apiObjectType for items;
	 * only apiObjectType for unclip and next-page links, whose apiObject is null.
	 */
	protected class ListObject {
		/**
		 * Row kinds, distinct from the activity's section constants even though both sets use the
		 * numbers 1 to 5.
		 */
		public static final int TYPE_HEADER = 1;
		public static final int TYPE_UNCLIP_LINK = 2;
		public static final int TYPE_NEXT_PAGE_LINK = 3;
		public static final int TYPE_APIOBJECT = 4;
		public static final int TYPE_INLINE_MESSAGE = 5;
		
		public int type;
		public int apiObjectType;
		public String headerText;
		public String inlineMessageTitle;
		public String inlineMessageText;
		public APIObject apiObject;

		public ListObject(int type)
		{
			this.type = type;
		}
		public ListObject(int type, String header_text)
		{
			this.type = type;
			this.headerText = header_text;
		}
		public ListObject(int type, String inline_message_title, String inline_message_text)
		{
			this.type = type;
			this.inlineMessageTitle = inline_message_title;
			this.inlineMessageText = inline_message_text;
		}
		public ListObject(int type, APIObject api_object, int api_object_type)
		{
			this.type = type;
			this.apiObject = api_object;
			this.apiObjectType = api_object_type;
		}
	}
}
