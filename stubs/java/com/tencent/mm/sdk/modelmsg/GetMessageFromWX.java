package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's GetMessageFromWX: Req is WeChat's request for a message, read
 * from the extras bundle WeChat sends; its transaction is the "_wxapi_basereq_transaction" string.
 */
public class GetMessageFromWX {

	public static class Req extends BaseReq {

		public Req(Bundle bundle) {
			transaction = bundle.getString("_wxapi_basereq_transaction");
		}
	}
}
