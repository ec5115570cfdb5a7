/*
 * Configures the getArtistSimilarArtists request by artist_id. Each artist under the root element
 * is read as an APIArtist sub-object.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIArtistSimilarArtists
 * 
 * stores artists similar to an artist
 *****************************************************************/

public class APIArtistSimilarArtists extends APIObject {
	@Override
	protected void init() {
		// Paged: total_pages and current_page are attributes of the root element.
		this.id_name = "artist_id";
		this.api_method = "getArtistSimilarArtists";
		this.element_name = "dradalin";
		this.sub_object_names = new String[] { "APIArtist" };
	}
}
