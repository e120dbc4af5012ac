/*
 * Receives payment results from the WeChat SDK and, when a payment succeeds, confirms it with the
 * server before opening the success screen. onCreate and onNewIntent hand the launching intent to
 * the SDK, which calls back onResp; only responses of type 5 are acted on. A zero error code
 * starts a GET carrying the static tradeNo, and the server's errNO decides between a failure toast
 * and SuccessPayActivity. Codes -1 and -2 show the pay-error or pay-cancelled toast.
 */
package com.miritro.member.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.miritro.member.R;
import com.miritro.member.SuccessPayActivity;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.PussErrorMsg;
import com.miritro.member.util.Util;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    /**
     * Shared static trade number sent in the confirmation query; it must be set before a result
     * arrives and is set to null once the query succeeds.
     */
    public static String tradeNo;
    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        // Lets the SDK read the result from the launching intent and call onReq or onResp on this
        // activity.
        api.handleIntent(getIntent(), this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it and not the first one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
    	System.out.println("resp="+resp.getType()+"   "+resp.errCode+"   "+resp.errStr);
        // 5: pay-by-WeChat response
        if (resp.getType() == 5) {
        	if(resp.errCode==0){
            	RequestParams params = new RequestParams();
                params.put("tradeNo", tradeNo);
                String action="zhifubao";
                // The query goes to the member/trans/zhifubao/issuccess path, as Util.appendUrl
                // joins its parts.
                final String url = Util.appendUrl("member","trans",action,"issuccess");
                MiritroHttp.get(url, params,new MyJsonHttpResponseHandler(this,"正在查询支付结果，请稍后...",url){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    	// Cleared before parsing, so even a failed or malformed reply forgets the
                    	// trade number.
                    	WXPayEntryActivity.tradeNo=null;
                    	try {
                            int errNO = response.getInt("errNO");
                            if (errNO != 0) {
                                Toast.makeText(WXPayEntryActivity.this,"支付失败",Toast.LENGTH_SHORT).show();
                            } else {
                            	// On errNO 0, the data field holds the transaction log id, passed
                            	// on as a string extra.
                            	int  transLogId=response.getInt("data");
                            	//成功
                            	 Intent intent = new Intent(WXPayEntryActivity.this, SuccessPayActivity.class);
                                 intent.putExtra("type", "recharge");
                                 intent.putExtra("transLogId", transLogId+"");
                                 WXPayEntryActivity.this.startActivity(intent);
                                 WXPayEntryActivity.this.finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply missing errNO or data is reported as a data error along with
                            // the URL.
                            Util.sendCrashInfoToService(WXPayEntryActivity.this,url,PussErrorMsg.ACTION_DATAERROR,e);
                        }
                    }
                });
        	}else if(resp.errCode==-1){
        		Util.showErrorToast(this, R.string.common_pay_error);
        	}else if(resp.errCode==-2){
        		Util.showErrorToast(this, R.string.common_pay_cancle);
        	}

        }
    }
}
