package com.dradalin.motoradar.api;

/****************************************************************
 * APIUserRecordings
 * 
 * Retrieve recordings associated to a user, call fetch before use
 *****************************************************************/

public class APIUserRecordings extends APIObject {
	@Override
	protected void init() {
		// Fetched by username; recordings load as APITrack sub-objects, matched by the track
		// element name.
		this.id_name = "username";
		this.element_name = "dradalin";
		this.api_method = "getUserRecordings";
		this.sub_object_names = new String[] { "APITrack" };
	}
}
