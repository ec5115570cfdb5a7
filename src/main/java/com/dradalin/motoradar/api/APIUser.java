/*
 * Holds one user element found under its parent, with the username attribute as its id. Without an
 * API method, fetch returns false.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIUser
 * 
 * Basic information about a user
 *****************************************************************/

public class APIUser extends APIObject {
	
	@Override
	protected void init() {
		this.id_name = "username";
		this.element_name = "user";
	}
	
}
