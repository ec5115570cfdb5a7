/*
 * Holds one identify search result keyed by search_id. Each track under the root element becomes
 * an APITrack sub-object.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIMusicSearch
 * 
 * stores the tracks of an identify search response
 *****************************************************************/

public class APIMusicSearch extends APIObject {
	@Override
	protected void init() {
		// Loaded from the streamed search response, never fetched.
		this.id_name = "search_id";
		this.element_name = "dradalin";
		this.sub_object_names = new String[] { "APITrack" };
	}
}
