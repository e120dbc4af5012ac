package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK's WXAPIFactory and the IWXAPI it makes. The WeChat client is not
 * to be had here: isWXAppInstalled asks the package manager for it (so it answers false), and
 * sendReq reaches no client and answers false.
 *
 * handleIntent reads the intent WeChat would send back to the app's entry activity (e.g.
 * wxapi.WXPayEntryActivity) from these extras:
 *   "_wxapi_command_type"         int, the response's getType() (5 = pay, 2 = send message)
 *   "_wxapi_baseresp_errcode"     int, errCode (0 ok, -1 error, -2 user cancelled; default 0)
 *   "_wxapi_baseresp_errstr"      String, errStr
 *   "_wxapi_baseresp_transaction" String, transaction
 * and hands them to handler.onResp as a BaseResp, answering true. An intent without
 * "_wxapi_command_type" is not from WeChat: it answers false and calls nothing.
 */
public class WXAPIFactory {

	public static final String EXTRA_TYPE = "_wxapi_command_type";
	public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	public static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
	public static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";

	private static final String WECHAT_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context.getApplicationContext());
	}

	private static class WXApi implements IWXAPI {

		private final Context context;

		WXApi(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			return false;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
				return false;
			}
			final int type = intent.getIntExtra(EXTRA_TYPE, 0);
			BaseResp resp = new BaseResp() {
				@Override
				public int getType() {
					return type;
				}
			};
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			// Every command type goes to onResp here; the WeChat SDK hands requests from WeChat
			// (types 3 and 4) to onReq.
			handler.onResp(resp);
			return true;
		}
	}
}
