/*
 * Holds one track element, looked for in a parent's tracks_grouped container when present. Its
 * artist and recording descendants load as APIArtist and APIRecording arrays; fetch uses
 * getTrackInformation with track_id.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APITrack
 * 
 * stores track information, sub artists and recordings
 *****************************************************************/

public class APITrack extends APIObject {

	@Override
	protected void init() {
		this.id_name = "track_id";
		this.element_name = "track";
		this.element_container="tracks_grouped";
		this.api_method = "getTrackInformation";
		this.sub_object_names = new String[] { "APIArtist", "APIRecording" };
	}

}
