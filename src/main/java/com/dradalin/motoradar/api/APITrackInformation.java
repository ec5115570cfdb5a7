/*
 * Fetches getTrackInformation for a track_id and loads the first track element of the reply, with
 * its artist descendants as APIArtist objects; replies are cached by default.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APITrackInformation
 * 
 * information about a track
 *****************************************************************/

public class APITrackInformation extends APIObject {
	@Override
	protected void init() {
		this.id_name = "track_id";
		this.api_method = "getTrackInformation";
		this.element_name = "track";
		
		this.sub_object_names = new String[]{"APIArtist"};
	}
}
