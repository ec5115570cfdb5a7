/*
 * Fetches getTrackBuyLinks for the track id given to setId and loads each buy link under the
 * buy_links element. With caching off, each fetch uses the network.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APITrackBuyLinks
 * 
 * stores APIBuyLinks
 *****************************************************************/

public class APITrackBuyLinks extends APIObject {
	@Override
	protected void init() {
		this.id_name = "track_id";
		this.element_name = "buy_links";
		this.api_method = "getTrackBuyLinks";
		this.sub_object_names = new String[] { "APIBuyLink" };
		
		this.setCacheEnabled(false);
	}
}
