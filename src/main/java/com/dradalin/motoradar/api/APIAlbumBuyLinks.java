/*
 * Configures the request for an album's buy links by album_id. Each buy_link in the reply is read
 * as an APIBuyLink sub-object.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIAlbumBuyLinks
 * 
 * stores APIBuyLinks of an album
 *****************************************************************/

public class APIAlbumBuyLinks extends APIObject {
	@Override
	protected void init() {
		// Caching is off, so buy links are requested from the network on every fetch.
		this.id_name = "album_id";
		this.element_name = "buy_links";
		this.api_method = "getAlbumBuyLinks";
		this.sub_object_names = new String[] { "APIBuyLink" };
		
		this.setCacheEnabled(false);
	}
}
