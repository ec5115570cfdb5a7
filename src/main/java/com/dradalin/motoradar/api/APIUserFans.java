/*
 * Fetches getUserFans for a username and loads every user element under the dradalin root as an
 * APIUser, kept under the key APIUser.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIUserFans
 * 
 * Stores APIUser information
 *****************************************************************/

public class APIUserFans extends APIObject {
	@Override
	protected void init() {
		this.id_name = "username";
		this.element_name = "dradalin";
		this.api_method = "getUserFans";
		this.sub_object_names = new String[] { "APIUser" };
	}
}
