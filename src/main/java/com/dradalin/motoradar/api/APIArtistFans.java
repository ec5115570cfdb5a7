/*
 * Configures the getArtistFans request by artist_id. Each user under the root element is read as
 * an APIUser sub-object.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIArtistFans
 * 
 * stores users who are fans of an artist
 *****************************************************************/

public class APIArtistFans extends APIObject {
	@Override
	protected void init() {
		// Paged: total_pages and current_page are attributes of the root element.
		this.id_name = "artist_id";
		this.api_method = "getArtistFans";
		this.element_name = "dradalin";
		this.sub_object_names = new String[] { "APIUser" };
	}
}
