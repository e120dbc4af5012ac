/*
 * Fixed English error texts kept as public String constants; the class has no behaviour of its
 * own.
 */
package com.miritro.member.util;

public class PussErrorMsg {

	public static final String REQUEST_TIMEOUT = "request time out";
	
	public static final String SERVICE_RESPONSE_ERROR = "service response error";
	
	public static final String DATA_ANALYTICAL_ERROR = "data analytical error";
	
	public static final String ACTION_DATAERROR = "action data error";
	
	
}
