/*
 * Fetches getUserFavoriteUsers for the username given to setId and loads every user element in the
 * reply as an APIUser sub-object.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIUserFavoriteUsers
 * 
 * information related to favorite users
 *****************************************************************/

public class APIUserFavoriteUsers extends APIObject {
	@Override
	protected void init() {
		this.id_name = "username";
		this.element_name = "dradalin";
		this.api_method = "getUserFavoriteUsers";
		this.sub_object_names = new String[] { "APIUser" };
	}
}
