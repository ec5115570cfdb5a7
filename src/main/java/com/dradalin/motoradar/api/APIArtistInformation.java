/*
 * Configures the getArtistInformation request by artist_id. The artist element's images arrive as
 * one APIArtistImages sub-object, which in turn holds APIImage objects.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIArtistInformation
 * 
 * Retrieve information about an artist, including artist images
 *****************************************************************/

public class APIArtistInformation extends APIArtist {
	@Override
	protected void init() {
		// Replaces APIArtist's init without calling super, so every field it needs is set here.
		this.id_name = "artist_id";
		this.api_method = "getArtistInformation";
		this.element_name = "artist";
		
		this.sub_object_names = new String[] { "APIArtistImages" };
	}
}
