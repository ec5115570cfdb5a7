/*
 * Holds one video element, found in the first videos container when there is one. A video
 * attribute becomes its id, and thumbnail descendants load as APIThumbnail objects.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIVideo
 * 
 * information related to a video. 
 *****************************************************************/

public class APIVideo extends APIObject {
	
	@Override
	protected void init() {
		// The base init does nothing.
		super.init();
		
		this.id_name = "video";
		this.element_name = "video";
		this.element_container = "videos";
		
		this.sub_object_names = new String[]{"APIThumbnail"};
	}
}
