/*
 * Loads a user_images element and its APIImage children. It sets no API method or id name, so
 * fetch returns false.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIUserImages
 * 
 * Stores APIImage objects of a user
 *****************************************************************/

public class APIUserImages extends APIObject {
	@Override
	protected void init() {
		this.element_name = "user_images";
		this.sub_object_names = new String[] { "APIImage" };
	}
}
