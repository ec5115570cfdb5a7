/*
 * Configures how an artist appears in API replies: artist_id as its id, artist elements inside an
 * artists container, and no api_method of its own.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIArtist
 * 
 * Basic information about an artist
 *****************************************************************/

public class APIArtist extends APIObject {
	@Override
	protected void init() {
		// Set here rather than in a constructor, so APIArtistInformation's init is not overridden.
		this.id_name = "artist_id";
		this.element_name = "artist";
		this.element_container = "artists";
	}
}
