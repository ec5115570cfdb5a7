/*
 * Sends a typed track search with the term as search_term and loads each track in the reply as an
 * APITrack; caching is off.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APITrackTextSearch
 * 
 * stores tracks based off a text search
 *****************************************************************/

public class APITrackTextSearch extends APIObject {
	@Override
	protected void init() {
		this.id_name = "search_term";
		this.api_method = "search";
		this.element_name = "dradalin";
		
		this.params.put("type", "typing");
		this.params.put("text_type", "tracks");
		// Params are appended after search_term in HashMap order, so their order in the URL is not
		// fixed.
		this.params.put("recordsPerPage", "20");
		
		this.sub_object_names = new String[] { "APITrack" };
		
		this.setCacheEnabled(false);
	}
}
