/*
 * Loads a card's balance and recharge options from the server, lets the user pick one option and
 * one payment channel, then starts payment through the Alipay SDK or the UnionPay plugin. Both
 * channels first ask the server for an order, using the card number and the chosen option's id.
 * After the SDK reports success, the code asks the server whether the trade went through, adds the
 * option's recharge plus bonus to the shown balance, and opens SuccessPayActivity with the
 * returned transLogId. The choices are kept in selectRechargeParams and selectPayType, and two
 * maps of radio buttons let the list click handlers check one row and uncheck the rest. Alipay's
 * pay call runs on a new thread and returns its result to the main thread through mHandler.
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
import com.miritro.member.adapter.SimpleBaseAdapter;
import com.miritro.member.alipay.PayResult;
import com.miritro.member.model.Card;
import com.miritro.member.model.MyPreference;
import com.miritro.member.model.RechargeParams;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.PussErrorMsg;
import com.miritro.member.util.Util;
import com.unionpay.UPPayAssistEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod extends Activity {

	private final static String TAG = "PaymentMethod";
	/**
	 * Filled from the tRechargeParms array when the card request succeeds and stays null until
	 * then. The list index is the same position used by selectRechargeParams and ChargeAdapter.
	 */
	private List<RechargeParams> rechargeParamsList;
	private ListView lvCharge;
	private ListView lvPayType;
	private ChargeAdapter chargeAdapter;
	private PayTypeAdapter payTypeAdapter;
	/**
	 * Replaced in onCreate; its keys are list positions as strings, filled as rows are drawn, and
	 * matched against the tapped position.
	 */
	public HashMap<String, RadioButton> rechargeRadioButtonMap;
	/**
	 * Stays -1 until a row is tapped, and the confirm button stops while it is negative.
	 * ChargeAdapter also reads it on every redraw to decide which radio shows as checked.
	 */
	private int selectRechargeParams = -1; // 充值选项的点选
	private Button btnSure;
	/**
	 * Tag on the Message that the pay thread posts, so mHandler knows the message carries an
	 * Alipay result string.
	 */
	private static final int SDK_PAY_FLAG = 1; // 支付宝支付
	/**
	 * Set from transNO before pay() runs, and later sent as tradeNo to the issuccess query.
	 */
	private String tradeNO;// 服务端返回的交易号
	private TextView balance; // 展示余额改变
	/**
	 * Worked out on each confirm tap as recharge plus give amount of the chosen option, so 100 and
	 * 20 give 120. It is added to the shown balance only after the server confirms the payment.
	 */
	private double extraAmount; // 多充值的钱数
	private String cardNO;
	/**
	 * Null until a pay-type row is tapped; it then holds ALIPAY or UNIONPAY and picks the branch
	 * in the confirm handler.
	 */
	private String selectPayType;
	/**
	 * Keyed by pay-type name and filled by PayTypeAdapter as rows are drawn.
	 */
	private Map<String, RadioButton> payTypeRadioButtonMap = new HashMap<String, RadioButton>();
	/**
	 * The adapter draws one row per entry, and the click handler maps a position back to its name.
	 */
	private List<String> payTypeList = new ArrayList<String>();
	private final static String ALIPAY = "alipay";
	private final static String UNIONPAY = "unionpay";
	/**
	 * Set from orderId together with tn before the UnionPay plugin starts, and sent as tradeNo
	 * when its result comes back.
	 */
	private String unionpayOrderId; // 银联支付的返回支付单号

	public PaymentMethod() {
		// ALIPAY is the only entry added here, so the pay-type list starts with that one row.
		this.payTypeList.add(ALIPAY);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_payment_method);
		lvPayType = (ListView) findViewById(R.id.lv_pay_type);
		payTypeAdapter = new PayTypeAdapter(this.payTypeList);
		lvPayType.setAdapter(payTypeAdapter);
		// Records the tapped name, then walks every registered radio so only the matching one
		// stays checked.
		lvPayType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = payTypeList.get(position);
				selectPayType = name;
				Iterator<String> its = payTypeRadioButtonMap.keySet().iterator();
				while(its.hasNext()) {
					String key = its.next();
					RadioButton rb = payTypeRadioButtonMap.get(key);
					if(name.equals(key)) {
						rb.setChecked(true);
					}
					else {
						rb.setChecked(false);
					}
				}
				payTypeAdapter.notifyDataSetChanged();
			}
		});
		lvCharge = (ListView) findViewById(R.id.pay_method_listview);
		// Created before the card request, so the map exists before setup() attaches
		// ChargeAdapter.
		rechargeRadioButtonMap = new HashMap<String, RadioButton>();
		TextView cardNOTV = (TextView) findViewById(R.id.car_no);
		// Used both as a path segment of the option URL and as the cardNo parameter of the pay
		// requests.
		cardNO = getIntent().getStringExtra("cardNO");
		cardNOTV.setText(Util.subCardNO(cardNO));

		// Falls back to an empty string when no phone number has been saved.
		String telephone = MyPreference.getMyPreference(this).getPreference().getString(RegisterLoginActivity.TELEPHONE, "");

		balance = (TextView) findViewById(R.id.balance_charge); // 展示余额
		// 获取卡号充值
		RequestParams params = new RequestParams();
		params.put("phone", telephone);
		
		// Built by Util.appendUrl from these segments, with the card number third.
		String url = Util.appendUrl("member", "card", cardNO, "rechargeparm");
		// Only onSuccess is overridden; any other outcome is left to MyJsonHttpResponseHandler.
		MiritroHttp.get(url, params, new MyJsonHttpResponseHandler(this, "正在加载数据......", url) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// 加载数据处理
				Log.i(TAG, response.toString());
				try {

					int errNO = response.getInt("errNO");
					// On a non-zero errNO only errMsg is shown, so no options are listed and the
					// confirm button keeps refusing.
					if (errNO != 0) {
						// 返回码不成功
						Util.showErrorToast(PaymentMethod.this, response.getString("errMsg"));
					} else {
						JSONObject jsonObject = response.getJSONObject("data");
						Card card = new Card();
						// The whole data object fills a Card, but only its balance is used here.
						Util.getObjectFromJson(jsonObject, card);
						balance.setText(Util.moneyFormat(card.getBalance()));
						rechargeParamsList = new ArrayList<RechargeParams>();
						// Each element becomes one RechargeParams in array order, keeping list
						// positions equal to array indexes.
						JSONArray rechargeParamsArray = jsonObject.getJSONArray("tRechargeParms");
						for (int i = 0; i < rechargeParamsArray.length(); i++) {
							jsonObject = rechargeParamsArray.getJSONObject(i);
							RechargeParams rechargeParams = new RechargeParams();
							Util.getObjectFromJson(jsonObject, rechargeParams);
							rechargeParamsList.add(rechargeParams);
						}
						// Runs after the list is complete; an empty array makes setup() return
						// without an adapter.
						setup();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Util.sendCrashInfoToService(PaymentMethod.this, url, PussErrorMsg.ACTION_DATAERROR, e);
				}
			}

		});

		btnSure = (Button) findViewById(R.id.sure_pay);
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The option is checked before the pay type, so a user missing both sees the
				// option prompt first.
				if (selectRechargeParams < 0) {
					Util.showOKToast(PaymentMethod.this, R.string.paymentmethodactivity_please_select_recharge_params);
					return;
				}
				if(TextUtils.isEmpty(PaymentMethod.this.selectPayType)) {
					Util.showOKToast(PaymentMethod.this, R.string.paymentmethodactivity_please_select_pay_type);
					return;
				}
				// The index is valid here because it can only be set by the click handler that
				// setup() attaches to this same list.
				RechargeParams rechargeParams = rechargeParamsList.get(selectRechargeParams);
				extraAmount = Util.doubleAdd(rechargeParams.getRechargeAmount(), rechargeParams.getGiveAmount());
				
				if(ALIPAY.equals(selectPayType)) {
					RequestParams params = new RequestParams();
					params.put("cardNo", cardNO);
					params.put("rechargeId", rechargeParams.getId());
					String url = Util.appendUrl("member","trans","zhifubao","pay");
					MiritroHttp.get(url, params, new MyJsonHttpResponseHandler(PaymentMethod.this, "正在加载数据......", url) {

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							try {
								int errNO = response.getInt("errNO");
								if (errNO != 0) {
									Util.showErrorToast(PaymentMethod.this, response.getString("errMsg"));
								} else {
									JSONObject dataJO = response.getJSONObject("data");
									String payInfo = dataJO.getString("payInfo");
									// Stored before pay() starts, because mHandler reads it after
									// the SDK returns.
									tradeNO = dataJO.getString("transNO");
									pay(payInfo);
									
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Util.sendCrashInfoToService(PaymentMethod.this, url, PussErrorMsg.ACTION_DATAERROR, e);
							}
						}
					});
				}
				else if(UNIONPAY.equals(selectPayType)) {
					RequestParams params = new RequestParams();
					params.put("cardNo", cardNO);
					params.put("rechargeId", rechargeParams.getId());
					
					Log.i(TAG,params.toString());
					String url = Util.appendUrl("member","trans","union","pay");
					MiritroHttp.get(url, params, new MyJsonHttpResponseHandler(PaymentMethod.this, "正在加载数据......",url) {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								int errNO = response.getInt("errNO");
								if (errNO != 0) {
									Util.showErrorToast(PaymentMethod.this, response.getString("errMsg"));
								} else {
									JSONObject json = response.getJSONObject("data");
									// Needs both tn and orderId; if either is missing, an error
									// toast is shown and the plugin is not started.
									if(json.has("tn")&&json.has("orderId")){
										String tn = json.getString("tn");
										unionpayOrderId = json.getString("orderId");
										// The plugin's outcome comes back through
										// onActivityResult.
										UPPayAssistEx.startPayByJAR(PaymentMethod.this, com.unionpay.uppay.PayActivity.class, null, null, tn, "01");
									}else{
										Util.showErrorToast(PaymentMethod.this, R.string.paymentmethodactivity_response_error);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Util.sendCrashInfoToService(PaymentMethod.this, url, PussErrorMsg.ACTION_DATAERROR, e);
							}
						}
					});
				}
			}
		});
		// Sizes the pay-type list after its adapter is set; the charge list is sized in setup()
		// once its data arrives.
		Util.setListViewHeightBasedOnChildren(lvPayType);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (data == null) {
			return;
		}

		String payResult = data.getExtras().getString("pay_result");

		if (payResult.equalsIgnoreCase("success")) {
			// 结果result_data为成功时，去商户后台查询一次再展示成功
			Util.showOKToast(this, "支付成功！");
			handleUnionpayResult();
		} else if (payResult.equalsIgnoreCase("fail")) {
			Util.showErrorToast(this, "支付失败！");
		} else if (payResult.equalsIgnoreCase("cancel")) {
			Util.showErrorToast(this, "用户取消了支付");
		}
	}
	
	/**
	 * Sends unionpayOrderId as tradeNo to the issuccess URL. When errNO is 0, it reads data as an
	 * int transLogId, updates the balance and opens SuccessPayActivity, the same steps as the
	 * Alipay branch in mHandler.
	 */
	private void handleUnionpayResult() {
		// 去商户后台查询一次再展示成功
		RequestParams params = new RequestParams();
		params.put("tradeNo", unionpayOrderId);
		
		Log.i(TAG,params.toString());
		
		String url = Util.appendUrl("member","trans","zhifubao","issuccess");
		MiritroHttp.get(url, params, new MyJsonHttpResponseHandler(this, "正在查询支付结果，请稍后...",url) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
				Log.i(TAG,response.toString());
				int errNO = response.getInt("errNO");
				if (errNO != 0) {
					Toast.makeText(PaymentMethod.this, "支付失败", Toast.LENGTH_SHORT).show();
				} else {
					int transLogId = response.getInt("data");
					// The current balance is read back from the displayed text, so text 50 plus
					// extraAmount 120 gives 170, which is then formatted again.
					double newBalance = Double.valueOf(balance.getText().toString());
					newBalance = Util.doubleAdd(extraAmount, newBalance);
					balance.setText(Util.moneyFormat(newBalance));
					Intent intent = new Intent(PaymentMethod.this,SuccessPayActivity.class);
					intent.putExtra("type", "recharge");
					intent.putExtra("transLogId", transLogId+"");
					startActivity(intent);
					// Finishing removes this screen, so going back from the success page skips the
					// payment form.
					finish();
				}
				} catch (JSONException e) {
					e.printStackTrace();
					Util.sendCrashInfoToService(PaymentMethod.this, url, PussErrorMsg.ACTION_DATAERROR, e);
				}
			}
		});
	}

	/**
	 * Returns without an adapter or click handler when the list is null or empty. Otherwise it
	 * binds the options and sizes the list to its rows.
	 */
	private void setup() {
		if (rechargeParamsList == null || rechargeParamsList.size() < 1)
			return;
		chargeAdapter = new ChargeAdapter(rechargeParamsList);
		lvCharge.setAdapter(chargeAdapter);
		lvCharge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectRechargeParams = position;
				Iterator<String> iterator = rechargeRadioButtonMap.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					RadioButton rb = rechargeRadioButtonMap.get(key);
					// Map keys are position strings, so the tapped position is turned into the
					// same form before comparing.
					if (key.equals(Integer.toString(position))) {
						rb.setChecked(true);
					} else {
						rb.setChecked(false);
					}
				}
				chargeAdapter.notifyDataSetChanged();
			}
		});
		Util.setListViewHeightBasedOnChildren(lvCharge);
	}

	/**
	 * PayTask.pay waits until the Alipay flow ends, so it runs on its own thread, and the raw
	 * result string is posted to mHandler under SDK_PAY_FLAG.
	 */
	public void pay(final String payInfo) {
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(PaymentMethod.this);
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Created while the activity is constructed, so its messages are handled on the main thread,
	 * where the toasts, requests and view updates happen.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// PayResult splits the raw SDK string so the status code can be compared below.
				PayResult payResult = new PayResult((String) msg.obj);
				/**
				 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
				 */
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					// 去商户后台查询一次再展示成功
					RequestParams params = new RequestParams();
					// Uses the transNO saved from the zhifubao/pay response.
					params.put("tradeNo", tradeNO);
					String url = Util.appendUrl("member","trans","zhifubao","issuccess");
					MiritroHttp.get(url, params,
							new MyJsonHttpResponseHandler(PaymentMethod.this, "正在查询支付结果，请稍后...",url) {
								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									try {
										int errNO = response.getInt("errNO");
										if (errNO != 0) {
											Toast.makeText(PaymentMethod.this, "支付失败", Toast.LENGTH_SHORT).show();
										} else {
											int transLogId = response.getInt("data");
											// Same balance update as handleUnionpayResult: shown
											// text plus extraAmount.
											double newBalance = Double.valueOf(balance.getText().toString());
											newBalance = Util.doubleAdd(extraAmount, newBalance);
											balance.setText(Util.moneyFormat(newBalance));
											Intent intent = new Intent(PaymentMethod.this,
													SuccessPayActivity.class);
											intent.putExtra("type", "recharge");
											intent.putExtra("transLogId", transLogId + "");
											startActivity(intent);
											finish();
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Util.sendCrashInfoToService(PaymentMethod.this, url, PussErrorMsg.ACTION_DATAERROR, e);
									}
								}
							});

				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(PaymentMethod.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Toast.makeText(PaymentMethod.this, "支付失败", Toast.LENGTH_SHORT).show();

					}
				}
				break;
			}
			// Messages with any other what value are ignored.
			default:
				break;
			}
		};
	};

	/**
	 * Shows each pay-type name with its icon and label, and registers the row's radio under that
	 * name for the click handler.
	 */
	private class PayTypeAdapter extends SimpleBaseAdapter<String> {

		public PayTypeAdapter(final List<String> items) {
			super(PaymentMethod.this, items);
		}

		@Override
		public int getItemResurce() {
			return R.layout.recharge_pay_method_type;
		}

		@Override
		public View getItemView(int position, View convertView, ViewHolder holder) {
			String name = getItem(position);
			ImageView imgPayType = holder.getView(R.id.img_pay_type);
			TextView tvPayType = holder.getView(R.id.tv_pay_type);
			RadioButton rbPayType = holder.getView(R.id.rb_select);
			// A later put for the same name replaces the earlier button, so the map holds the most
			// recently drawn radio for each name.
			payTypeRadioButtonMap.put(name, rbPayType);
			if(ALIPAY.equals(name)) {
				imgPayType.setImageDrawable(getResources().getDrawable(R.drawable.imag_zhifubao));
				tvPayType.setText(R.string.paymentmethodactivity_alipay);
			}
			else if(UNIONPAY.equals(name)) {
				imgPayType.setImageDrawable(getResources().getDrawable(R.drawable.img_yinlian));
				tvPayType.setText(R.string.paymentmethodactivity_unionpay);
			}
			return convertView;
		}

	}

	/**
	 * Shows each option's recharge amount, bonus and discount, and keeps rechargeRadioButtonMap in
	 * step with the rows on screen.
	 */
	private class ChargeAdapter extends SimpleBaseAdapter<RechargeParams> {

		public ChargeAdapter(final List<RechargeParams> items) {
			super(PaymentMethod.this, items);
		}

		@Override
		public int getItemResurce() {
			return R.layout.listview_charge_method;
		}

		@Override
		public View getItemView(int position, View convertView, ViewHolder holder) {
			RechargeParams rechargeParams = getItem(position);
			RadioButton rbSelect = holder.getView(R.id.radio_btn);
			// The checked state is worked out again from selectRechargeParams on every draw, so a
			// reused row does not keep a stale check.
			rbSelect.setChecked(position == selectRechargeParams);
			TextView tvRecharge = holder.getView(R.id.tv_recharge);
			TextView tvGive = holder.getView(R.id.tv_give);
			TextView tvDiscount = holder.getView(R.id.tv_discount);
			// Stored by position so the click handler in setup() can check the tapped row and
			// uncheck the rest; a recycled row's button leaves its old position first.
			rechargeRadioButtonMap.values().remove(rbSelect);
			rechargeRadioButtonMap.put(position + "", rbSelect);

			Log.i(TAG, "getRechargeAmount=" + rechargeParams.getRechargeAmount() + "  getGiveAmount="
					+ rechargeParams.getGiveAmount() + " discount=" + rechargeParams.getDiscount());
			tvRecharge.setText(rechargeParams.getRechargeAmount() + "");
			tvGive.setText(rechargeParams.getGiveAmount() + "");
			// 折扣优惠
			if ((rechargeParams.getDiscount() >= 1) || (rechargeParams.getDiscount() <= 0))
				tvDiscount.setText(R.string.common_no_discount);
			else
				tvDiscount.setText(rechargeParams.getDiscount() * 10 + "");
			return convertView;
		}
	}

	/**
	 * 重写回退按钮
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Applies the in_from_left and out_from_right animations to the exit.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}

	/**
	 * Takes a View, which matches the signature Android expects for click methods named in a
	 * layout. It exits with the same animation as a back press, without calling super.
	 */
	public void returnBack(View view) {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
}
