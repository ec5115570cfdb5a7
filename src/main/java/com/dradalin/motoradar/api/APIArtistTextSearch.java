/*
 * Configures the typed artist search. The text goes as search_term with the search method, fixed
 * params ask for artist results 20 per page, and each result under the root element becomes an
 * APIArtist sub-object.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIArtistTextSearch
 * 
 * stores artists based off a text search
 *****************************************************************/

public class APIArtistTextSearch extends APIObject {
	@Override
	protected void init() {
		// The search text is the id, sent as search_term. Not cached: TextSearch keeps its own
		// key in the data map, which a cached copy would replace.
		this.id_name = "search_term";
		this.api_method = "search";
		this.element_name = "dradalin";
		
		this.params.put("type", "typing");
		this.params.put("text_type", "artists");
		this.params.put("recordsPerPage", "20");
		
		this.sub_object_names = new String[] { "APIArtist" };
		
		this.setCacheEnabled(false);
	}
}
