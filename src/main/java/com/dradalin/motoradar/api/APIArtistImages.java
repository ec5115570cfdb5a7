/*
 * Groups an artist's images: each image element inside artist_images becomes an APIImage
 * sub-object, with no request of its own.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIArtistImages
 * 
 * Stores APIImage objects of an artist
 *****************************************************************/

public class APIArtistImages extends APIObject {
	@Override
	protected void init() {
		// No api_method, so fetch returns false; filled as a sub-object of APIArtistInformation.
		this.element_name = "artist_images";
		this.sub_object_names = new String[] { "APIImage" };
	}
}
