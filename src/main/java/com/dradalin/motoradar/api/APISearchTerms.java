/*
 * Runs the search method with fixed typing params and loads each search_term under the
 * search_terms root as an APISearchTerm.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APISearchTerms
 * 
 * Returns a list of APISearchTerm
 *****************************************************************/

public class APISearchTerms extends APIObject {
	@Override
	protected void init() {
		// setId puts the query into the URL as search_term=<encoded text>.
		this.id_name = "search_term";
		this.api_method = "search";
		this.element_name = "search_terms";
		
		this.params.put("type", "typing");
		this.params.put("text_type", "search_terms");
		
		this.sub_object_names = new String[] { "APISearchTerm" };
		
		// With caching off, every fetch goes to the network.
		this.setCacheEnabled(false);
	}
}
