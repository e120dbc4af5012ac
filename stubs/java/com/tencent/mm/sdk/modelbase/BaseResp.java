package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's BaseResp: WeChat's answer to a request, as IWXAPI.handleIntent
 * reads it. errCode 0 is success, -1 an error, -2 cancelled by the user.
 */
public abstract class BaseResp {

	public int errCode;
	public String errStr;
	public String transaction;

	/** The kind of request answered (5 for a payment). */
	public abstract int getType();
}
