/*
 * A buy_link element, identified by its url, with no request of its own.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APIBuyLink
 * 
 * A link where a track or album can be bought
 *****************************************************************/

public class APIBuyLink extends APIObject {
	@Override
	protected void init() {
		this.id_name = "url";
		this.element_name = "buy_link";
	}
}
