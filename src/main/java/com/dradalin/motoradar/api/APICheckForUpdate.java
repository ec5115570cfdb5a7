/*
 * Configures the checkForUpdate request, which sends no id and reads its answer from the root
 * element. Each fetch goes to the network.
 */
package com.dradalin.motoradar.api;

/****************************************************************
 * APICheckForUpdate
 * 
 * asks the server whether a newer version of the application exists
 *****************************************************************/

public class APICheckForUpdate extends APIObject {
	@Override
	protected void init() {
		// The reply carries update_url, update_persistence and update_text. Not cached, so each
		// start asks the server.
		this.api_method = "checkForUpdate";
		this.element_name = "dradalin";
		
		this.setCacheEnabled(false);
	}
}
