/*
 * Fetches getUserInformation for a username and loads the user_information element, with its
 * images as an APIUserImages object. This init replaces APIUser's, so user is not the element
 * looked for.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIUserInformation
 * 
 * Retrieve information about a user, including user images
 *****************************************************************/

public class APIUserInformation extends APIUser {
	
	@Override
	protected void init() {
		this.id_name = "username";
		this.api_method = "getUserInformation";
		this.element_name = "user_information";
		
		this.sub_object_names = new String[]{"APIUserImages"};
	}
	
}
