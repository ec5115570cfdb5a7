package com.dradalin.motoradar.api;

/****************************************************************
 * APIRecording
 * 
 * Basic recording information with its user, does not include track information.
 *****************************************************************/

public class APIRecording extends APIObject {

	@Override
	protected void init() {
		this.id_name = "recording_id";
		this.element_name = "recording";
		this.element_container = "recordings";
		this.sub_object_names = new String[] { "APIUser" };
	}

}
