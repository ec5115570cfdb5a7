/*
 * Configures the getAlbumInformation request. The reply's album element is read into this APIAlbum
 * subclass, with its tracks as APITrack sub-objects.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIAlbumInformation
 * 
 * Retrieve information about an album, including its tracks
 *****************************************************************/

public class APIAlbumInformation extends APIAlbum {
	@Override
	protected void init() {
		// Replaces APIAlbum's init without calling super, so every field it needs is set here.
		this.id_name = "album_id";
		this.api_method = "getAlbumInformation";
		this.element_name = "album";
		
		this.sub_object_names = new String[] { "APITrack" };
	}
}
