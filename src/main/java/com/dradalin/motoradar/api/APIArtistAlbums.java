/*
 * Configures the getArtistAlbums request by artist_id. Each album under the root element is read
 * as an APIAlbum sub-object.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIArtistAlbums
 * 
 * stores albums of an artist
 *****************************************************************/

public class APIArtistAlbums extends APIObject {
	@Override
	protected void init() {
		// Paged: total_pages and current_page are attributes of the root element.
		this.id_name = "artist_id";
		this.api_method = "getArtistAlbums";
		this.element_name = "dradalin";
		this.sub_object_names = new String[] { "APIAlbum" };
	}
}
