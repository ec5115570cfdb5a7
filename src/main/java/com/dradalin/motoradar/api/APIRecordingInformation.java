package com.dradalin.motoradar.api;

/****************************************************************
 * APIRecordingInformation
 * 
 * Retrieves information about a recording
 *****************************************************************/

public class APIRecordingInformation extends APIRecording {
	
	@Override
	protected void init() {
		// Fetched by recording_id; replaces APIRecording's init.
		this.id_name = "recording_id";
		this.api_method = "getRecordingInformation";
		this.element_name = "dradalin";
		this.sub_object_names = new String[] { "APITrack" };
	}

}
