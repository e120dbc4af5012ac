/*
 * Lets the user pick Alipay, UnionPay or WeChat Pay from a list and confirm, then asks the server
 * for an order for the card and recharge item passed in the intent and hands the reply to that
 * channel's SDK. Each list row registers its radio button in a map, and selectPayType keeps
 * exactly one button checked while storing the chosen type. An Alipay payment runs on a background
 * thread and returns through ZFBHandler on the main thread, and a UnionPay payment returns through
 * onActivityResult. A successful result from either goes to isPaySuccess, which confirms it with
 * the server and opens SuccessPayActivity. WeChat Pay only stores the trade number in
 * WXPayEntryActivity here.
 */
package com.miritro.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.miritro.member.adapter.SimpleBaseAdapter;
import com.miritro.member.alipay.PayResult;
import com.miritro.member.util.LogUtil;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.PussErrorMsg;
import com.miritro.member.util.Util;
import com.miritro.member.wxapi.WXPayEntryActivity;
import com.unionpay.UPPayAssistEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodActivity extends Activity {
	
	/**
	 * These three keys fill the list, are stored in selectPayType and choose both the request URL
	 * and the SDK branch for the order reply.
	 */
	private static final String UNIONPAY = "unionpay";
	private static final String ALIPAY = "alipay";
	private static final String WEIXINPAY = "weixinpay";
	private static final String TAG = "PM";
	private static final String WEIXIN_APPID = "YOUR_WEIXIN_APP_ID";
	
	private IWXAPI wxApi;
	/**
	 * Stays null until a row or radio button is tapped, which is why the confirm handler checks it
	 * for emptiness.
	 */
	private String selectPayType;
	private Button btnSure;
	/**
	 * Filled by PayTypeAdapter.getItemView, so it holds the radio button most recently bound for
	 * each pay type and is empty before the list is first drawn.
	 */
	private Map<String, RadioButton> payTypeRadioButtonMap = new HashMap<String, RadioButton>();
	/**
	 * Row order equals list order: position 0 is alipay, 1 unionpay and 2 weixinpay, and
	 * selectPayType(position) indexes this list.
	 */
	private List<String> payTypeList = new ArrayList<String>();
	private ListView lvPayType ;
	private PayTypeAdapter payTypeAdapter;
	
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * Built in the constructor on the thread creating the activity, so the no-argument Handler
	 * binds to the main looper and handleMessage runs where toasts and new activities are allowed.
	 */
	ZFBHandler zfbHandler;
	
	/**
	 * Set from the Alipay order reply's transNO and read later by ZFBHandler, which passes it to
	 * isPaySuccess on result 9000.
	 */
	private String tradeNO;
	
	/**
	 * Set from the UnionPay order reply and read in onActivityResult when the plugin reports
	 * success.
	 */
	private String unionpayOrderId;
	
	/**
	 * The list is filled here, before onCreate builds the adapter from it.
	 */
	public PaymentMethodActivity() {
		payTypeList.add(ALIPAY);
		payTypeList.add(UNIONPAY);
		payTypeList.add(WEIXINPAY);
		zfbHandler = new ZFBHandler();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_payment_method);
		// Either extra may be null; both are sent unchanged as the cardNo and rechargeId request
		// parameters.
		final String rechargeParamId = getIntent().getStringExtra("rechargeParamId");
		final String cardNO = getIntent().getStringExtra("cardNO");
		Log.i(TAG, "rechargeParamId="+rechargeParamId+"  cardNO="+cardNO);
		
		wxApi = WXAPIFactory.createWXAPI(this, WEIXIN_APPID);  
		
		lvPayType = (ListView) findViewById(R.id.lv_pay_type);
		payTypeAdapter = new PayTypeAdapter(payTypeList);
		lvPayType.setAdapter(payTypeAdapter);
		lvPayType.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectPayType(position);
				}
			});
		btnSure = (Button) findViewById(R.id.btn_next);
		btnSure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button is enabled again when the order request finishes, so a second tap
				// cannot send a second order request while the first is out.
				btnSure.setEnabled(false);
				// Re-enabled at once because no request is sent, so no onFinish will come to
				// re-enable it.
				if (TextUtils.isEmpty(selectPayType)) {
					btnSure.setEnabled(true);
					Util.showOKToast(PaymentMethodActivity.this, R.string.paymentmethodactivity_please_select_pay_type);
					return ;
				}
				final String payType = selectPayType;
				final RequestParams params = new RequestParams();
				params.put("cardNo", cardNO);
				params.put("rechargeId", rechargeParamId);
				// WeChat Pay leaves payMethod empty, but its URL is replaced with a different path
				// below, so the empty segment is never sent.
				String payMethod = "";
				if (ALIPAY.equals(selectPayType)) {
					payMethod = "zhifubao";
				} else if (UNIONPAY.equals(selectPayType)) {
					payMethod = "union";
				}
				
				String url = Util.appendUrl("member", "trans", payMethod, "pay");
				//微信支付
				if (WEIXINPAY.equals(selectPayType)) {
					url = Util.appendUrl("phone", "weixin", "order");
					params.put("deviceType", "3");
				}
					
				// The anonymous handler needs a final copy for its crash report, because url is
				// reassigned above.
				final String finalUrl = url;
				
				LogUtil.i("PM", params.toString());
				MiritroHttp.get(url, params, new MyJsonHttpResponseHandler(PaymentMethodActivity.this, "正在加载数据......", url) {
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							// Any nonzero errNO shows the server's errMsg and starts no payment.
							if (response.getInt("errNO") != 0) {
								Util.showErrorToast(PaymentMethodActivity.this, response.getString("errMsg"));
							} else {
								JSONObject data = response.getJSONObject("data");
								
								// The branch is picked from the pay type the request was sent
								// with, so changing the selection while a request is in flight
								// still routes the reply to its own SDK.
								if (ALIPAY.equals(payType)) {
									String payInfo = data.getString("payInfo");
									tradeNO = data.getString("transNO");
									Log.i("PM", "tradeNO="+tradeNO);
									
									pay(payInfo);
								} else if (UNIONPAY.equals(payType)) {
									
									// Both keys must be present: tn starts the plugin and orderId
									// is kept for the later success check.
									if (data.has("tn") && data.has("orderId")) {
										String tn = data.getString("tn");
										unionpayOrderId = data.getString("orderId");
										 // The UnionPay plugin opens its own activity, and its
										 // outcome comes back through onActivityResult.
										 UPPayAssistEx.startPayByJAR(PaymentMethodActivity.this, com.unionpay.uppay.PayActivity.class, null, null, tn, "00");
									} else {
										Util.showErrorToast(PaymentMethodActivity.this, R.string.paymentmethodactivity_response_error);
									}
								} else if(WEIXINPAY.equals(payType)){
									// A retcode key marks an error reply, and its retmsg text is
									// shown.
									if (data==null || data.has("retcode")) {
										Log.d("PAY_GET", "返回错误"+data.getString("retmsg"));
					    				Toast.makeText(PaymentMethodActivity.this, "返回错误"+data.getString("retmsg"), Toast.LENGTH_SHORT).show();
									} else {
										final PayReq req = new PayReq();
										req.appId = WEIXIN_APPID;
										req.partnerId = data.getString("partnerid");
										req.prepayId =data.getString("prepayid");
										req.nonceStr = data.getString("noncestr");
										req.timeStamp = data.getString("timestamp");
										req.packageValue = data.getString("package");
										req.sign = data.getString("sign");
										
										// This check comes after PayReq is filled but before
										// sendReq, so a reply lacking outtradeno never opens
										// WeChat.
										if (!data.has("outtradeno")) {
											Util.showErrorToast(PaymentMethodActivity.this, R.string.common_lack_info);
											return ;
										}
										// Stored in a static field of WXPayEntryActivity, since
										// this activity takes no further part in a WeChat payment.
										WXPayEntryActivity.tradeNo = data.getString("outtradeno");
										// sendReq reports only whether the request was handed to
										// WeChat, not whether the payment succeeded.
										boolean sent = wxApi.sendReq(req); // 发起请求，调起微信前去支付
										if (sent) {
											Util.showOKToast(PaymentMethodActivity.this, "正在跳转，请稍后");
										}else {
											Util.showErrorToast(PaymentMethodActivity.this, "调起微信失败");
										}
									}
								}
							} 
						} catch (JSONException e) {
							e.printStackTrace();
							// A reply missing an expected key is reported with this URL, and no
							// payment is started.
							Util.sendCrashInfoToService(PaymentMethodActivity.this, finalUrl, PussErrorMsg.ACTION_DATAERROR, e);
						}
					};

					public void onFinish() {
						super.onFinish();
						// Runs after success or failure, so the button always becomes usable again
						// once the request ends.
						btnSure.setEnabled(true);
					}
				});
			}
		});
		// Called after the adapter is set, since the list height is computed from its rows.
		Util.setListViewHeightBasedOnChildren(lvPayType);
	}
	
	/**
	 * For example, position 1 stores "unionpay", checks that row's radio button and unchecks the
	 * others; rows not yet drawn have no entry in the map and are skipped.
	 */
	private void selectPayType(int position) {
		String payType = payTypeList.get(position);
		this.selectPayType = payType;
		Iterator<String> keySet = payTypeRadioButtonMap.keySet().iterator();
		while (keySet.hasNext()) {
			String key = keySet.next();
			RadioButton rbSelectCT = payTypeRadioButtonMap.get(key);
			if (payType.equals(key)) {
				rbSelectCT.setChecked(true);
			} else {
				rbSelectCT.setChecked(false);
			}
		}
		// Redrawing the rows registers their radio buttons in the map again.
		payTypeAdapter.notifyDataSetChanged();
	}
	
	private class PayTypeAdapter extends SimpleBaseAdapter<String> {
		public PayTypeAdapter(List<String> items) {
			super(PaymentMethodActivity.this, items);
		}
		@Override
		public int getItemResurce() {
			return R.layout.recharge_pay_method_type;
		}
		@Override
		public View getItemView(final int position, View view, ViewHolder holder) {
			String payType = getItem(position);
			ImageView imgPayType = holder.getView(R.id.img_pay_type);
			TextView tvPayType = holder.getView(R.id.tv_pay_type);
			RadioButton rbPayType = holder.getView(R.id.rb_select);
			// A recycled row view replaces the earlier entry for its pay type, so the map always
			// points at the button currently shown.
			payTypeRadioButtonMap.put(payType, rbPayType);
			if (ALIPAY.equals(payType)) {
				imgPayType.setImageDrawable(getResources().getDrawable(R.drawable.imag_zhifubao));
				tvPayType.setText(R.string.paymentmethodactivity_alipay);
			} else if (UNIONPAY.equals(payType)) {
				imgPayType.setImageDrawable(getResources().getDrawable(R.drawable.img_yinlian));
				tvPayType.setText(R.string.paymentmethodactivity_unionpay);
			} else if (WEIXINPAY.equals(payType)) {
				imgPayType.setImageDrawable(getResources().getDrawable(R.drawable.imag_weixin));
				tvPayType.setText(R.string.paymentmethodactivity_weixinpay);
			}
			
			// The radio button takes its own clicks, so without this listener tapping it would not
			// reach the list's item click and would not update selectPayType.
			rbPayType.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectPayType(position);
				}
			});
			return view;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when the user returns without a result, and then nothing is shown.
		if (data != null) {
			Bundle bundle = data.getExtras();
			String result = bundle.getString("pay_result");
			
			// The result is compared ignoring case; a value other than these three is ignored.
			if (result.equalsIgnoreCase("success")) {
				Util.showOKToast(PaymentMethodActivity.this, "支付成功！");
				isPaySuccess(unionpayOrderId);
			} else if (result.equalsIgnoreCase("fail")) {
				Util.showErrorToast(PaymentMethodActivity.this, "支付失败！");
			} else if (result.equalsIgnoreCase("cancel")) {
				Util.showErrorToast(PaymentMethodActivity.this, "用户取消了支付");
			}
		}
	}
	
	/**
	 * Asks the server whether the trade number was paid; errNO 0 means paid, and data then holds
	 * the numeric log id passed to the success screen. It is called with tradeNO after Alipay and
	 * with unionpayOrderId after UnionPay.
	 */
	public void isPaySuccess(String tradeNo) {
		RequestParams params = new RequestParams();
		params.put("tradeNo", tradeNo);
		Log.i(TAG, params.toString());
		final String url = Util.appendUrl("member", "trans", "zhifubao", "issuccess");
		Log.i("PM", "url="+url);
		MiritroHttp.get(url, params, new MyJsonHttpResponseHandler(PaymentMethodActivity.this, "正在查询支付结果，请稍后...", url) {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					Log.i(TAG, response.toString());
					if (response.getInt("errNO") != 0) {
						Toast.makeText(PaymentMethodActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
					} else {
						int transLogId = response.getInt("data");
						Intent intent = new Intent(PaymentMethodActivity.this, SuccessPayActivity.class);
						intent.putExtra("type", "recharge");
						// Sent as a string, so 42 becomes "42".
						intent.putExtra("transLogId", transLogId+"");
						startActivity(intent);
						// Finishing removes this screen, so Back from the success screen does not
						// return to payment.
						finish();
					} 
				} catch (JSONException e) {
					e.printStackTrace();
					Util.sendCrashInfoToService(PaymentMethodActivity.this, url, PussErrorMsg.ACTION_DATAERROR, e);
				}
			};
		});
	}
	
    /**
     * Runs on the main thread and receives the raw Alipay result string that the pay thread posts
     * as SDK_PAY_FLAG.
     */
    private class ZFBHandler extends Handler {
    	
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		Log.i("PM", "msg.What="+msg.what);
    	    
    		switch (msg.what) {
			case SDK_PAY_FLAG: {
			    // PayResult parses the raw string that PayTask returned, and its status code
			    // chooses the branch below.
			    PayResult payResult = new PayResult((String) msg.obj);
			    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
			    payResult.getResult();
			    String resultStatus = payResult.getResultStatus();
			    Log.i(TAG, "resultStatus="+resultStatus);
			    
			    //判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档  
			    if (TextUtils.equals(resultStatus, "9000")) {  
			        //支付宝完成之后回调自己的后台，再回调自己的activity
			        isPaySuccess(tradeNO);
			    } else {  
			        // 判断resultStatus 为非“9000”则代表可能支付失败  
			        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）  
			        if (TextUtils.equals(resultStatus, "8000")) {
			            Toast.makeText(PaymentMethodActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();  
			        } else {  
			            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误  
			        	Toast.makeText(PaymentMethodActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
			        }  
			    }  
			    
				break;
			}
			default:
				break;
			}
    	}
    }
	
    /**
     * call alipay sdk pay. 调用SDK支付
     * 
     */
    public void pay(final String payInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PaymentMethodActivity.this);
                String result = alipay.pay(payInfo);
                Log.i(TAG, "result="+result);
                // The message crosses back to the main thread, where ZFBHandler may show toasts
                // and call isPaySuccess.
                Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				zfbHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Plays a slide-out animation in place of the default transition.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
	
	/**
	 * Has the public void (View) form that a layout's android:onClick attribute needs, and closes
	 * with the same animation as Back.
	 */
	public void returnBack(View view) {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
	
}
