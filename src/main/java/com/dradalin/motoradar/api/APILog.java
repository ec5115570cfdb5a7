package com.dradalin.motoradar.api;

/****************************************************************
 * APILog
 * 
 * A log call: each caller sets the method and params, then sends it with sendAsync
 *****************************************************************/

public class APILog extends APIObject {
}
