/*
 * Configures how an album appears in API replies: album_id as its id, album elements inside an
 * albums container, and no api_method of its own.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIAlbum
 * 
 * Basic information about an album
 *****************************************************************/

public class APIAlbum extends APIObject {
	@Override
	protected void init() {
		// Set here rather than in a constructor, so APIAlbumInformation's init is not overridden.
		this.id_name = "album_id";
		this.element_name = "album";
		this.element_container = "albums";
	}
}
