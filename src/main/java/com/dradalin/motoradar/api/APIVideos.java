package com.dradalin.motoradar.api;

/****************************************************************
 * APIVideos
 * 
 * video information, call fetch before use.
 *****************************************************************/

public class APIVideos extends APIObject {
	@Override
	protected void init() {
		// The id reaches the URL only after setId; without it the request carries just the method
		// and params.
		this.id_name = "nothing"; // placeholder id name
		this.element_name = "videos";
		this.api_method = "getVideos";
		this.sub_object_names = new String[] { "APIVideo" };
	}
}
