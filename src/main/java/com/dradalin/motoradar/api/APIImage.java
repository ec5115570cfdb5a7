/*
 * An image element, identified by its url, with no request of its own.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIImage
 * 
 * An image, identified by its url
 *****************************************************************/

public class APIImage extends APIObject {
	@Override
	protected void init() {
		this.id_name = "url";
		this.element_name = "image";
	}
}
