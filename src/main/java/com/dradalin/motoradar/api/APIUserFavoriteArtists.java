/*
 * Fetches getUserFavoriteArtists for a username and loads each artist element under the dradalin
 * root as an APIArtist, kept under the key APIArtist.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIUserFavoriteArtists
 * 
 * information related to favorite artists
 *****************************************************************/

public class APIUserFavoriteArtists extends APIObject {
	@Override
	protected void init() {
		this.id_name = "username";
		this.element_name = "dradalin";
		this.api_method = "getUserFavoriteArtists";
		this.sub_object_names = new String[] { "APIArtist" };
	}
}
