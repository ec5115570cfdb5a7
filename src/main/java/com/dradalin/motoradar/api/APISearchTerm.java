/*
 * Maps each search_term element to its own object, searched for under the first search_terms
 * element below the parent, or under the parent itself when there is none.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APISearchTerm
 * 
 * A single item in APISearchTerms 
 *****************************************************************/

public class APISearchTerm extends APIObject {
	
	@Override
	protected void init() {
		this.element_name = "search_term";
		this.element_container = "search_terms";
	}

}
