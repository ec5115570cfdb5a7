/*
 * Fetches getUserFriends for a username and loads each user element below the dradalin root into
 * the APIUser array.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIUserFriends
 * 
 * Stores APIUser information
 *****************************************************************/

public class APIUserFriends extends APIObject {
	@Override
	protected void init() {
		this.id_name = "username";
		this.element_name = "dradalin";
		this.api_method = "getUserFriends";
		this.sub_object_names = new String[] { "APIUser" };
	}
}
