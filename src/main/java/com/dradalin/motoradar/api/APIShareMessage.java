package com.dradalin.motoradar.api;

/****************************************************************
 * APIShareMessage
 * 
 * A share message returned by the API 
 *****************************************************************/

public class APIShareMessage extends APIObject {
	
	@Override
	protected void init() {
		// No id_name, so setId adds nothing to the URL; request values go through setParam.
		this.api_method = "getShareMessage";
		this.element_name = "share_message";
	}

}
