package com.dradalin.motoradar.api;

/****************************************************************
 * APIRecording
 * 
 * Basic recording information with its user, does not include track information.
 *****************************************************************/

public class APIRecording extends APIObject {

	/**
	 * Class Constructor
	 */
	public APIRecording() {
		// These run after init(), so they override any values a subclass's init assigns.
		this.id_name = "recording_id";
		this.element_name = "recording";
		this.element_container = "recordings";
		this.sub_object_names = new String[] { "APIUser" };
	}

}
