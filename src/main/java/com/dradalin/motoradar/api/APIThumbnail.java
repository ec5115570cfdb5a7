/*
 * Describes one thumbnail element, found in the first thumbnails container when there is one; a
 * url attribute becomes its id.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIThumbnail
 * 
 * information related to a thumbnail image. 
 *****************************************************************/

public class APIThumbnail extends APIObject {
	
	@Override
	protected void init() {
		// The base init does nothing.
		super.init();
		
		this.id_name = "url";
		this.element_name = "thumbnail";
		this.element_container = "thumbnails";
	}
}
