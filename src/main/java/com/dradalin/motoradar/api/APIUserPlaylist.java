/*
 * Fetches getUserPlaylist for a username and loads each track under the dradalin root, with its
 * artists and recordings, as APITrack objects.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIUserPlaylist
 * 
 * Stores APITrack information
 *****************************************************************/

public class APIUserPlaylist extends APIObject {
	@Override
	protected void init() {
		this.id_name = "username";
		this.element_name = "dradalin";
		this.api_method = "getUserPlaylist";
		this.sub_object_names = new String[] { "APITrack" };
	}
}
