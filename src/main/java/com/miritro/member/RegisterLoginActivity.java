/*
 * Signs a member in with a phone number and a six-character SMS code. When the number field holds
 * 11 characters, the send button is enabled. Clicking it posts the number to member/sms/validate,
 * keeps that number in the telephone field, and starts a background thread that counts the button
 * down from 60 through a main-thread handler. Six code characters enable the start button. start()
 * checks that the number still matches the one the code was sent to, then posts both to
 * member/login. On success the returned phone is saved to preferences, mark stops the countdown,
 * and MemberActivity opens.
 */
package com.miritro.member;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.miritro.member.model.MyPreference;
import com.miritro.member.util.MyJsonHttpResponseHandler;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.PussErrorMsg;
import com.miritro.member.util.Util;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterLoginActivity extends Activity {
	private static final String TAG = "RegisterLoginActivity";
	/**
	 * Preference key under which the logged-in phone is saved and extra key for the number passed
	 * to StatementActivity; SelectCardListActivity reads the saved number back with it.
	 */
	public final static String TELEPHONE = "com.truste.member.TELEPHONE";  
	/**
	 * Extra key for the typed code that statement() passes to StatementActivity.
	 */
	public final static String VALIDAE = "com.truste.member.VALIDATE";   
	private EditText etTelephone;
	private EditText etValidate;
	private Button btnSendValidate;
	private Button btnStart;
	/**
	 * Number the last code was requested for; set only when a send click passes validation, and
	 * compared with the current input in start().
	 */
	private String telephone;
	/**
	 * Set to true after a successful login; the countdown thread checks it before each tick and
	 * stops once it is set.
	 */
	private boolean mark;
	/**
	 * Built while the activity is constructed on the main thread, so it binds to the main looper
	 * and its handleMessage may change the button.
	 */
	final MyHandlerChangeBtnText myHandlerChangeBtnText = new MyHandlerChangeBtnText();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_login);
		etTelephone = (EditText) findViewById(R.id.et_telephone);
		// The watchers use etValidate, btnSendValidate and btnStart, which are assigned further
		// down in onCreate; they are read only when the user edits text, by which time all are
		// set.
		etTelephone.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String telephone = etTelephone.getText().toString();
				// Only the length is checked: exactly 11 characters moves focus to the code field
				// and enables sending, while 10 or 12 disable it again; non-digit characters are
				// not rejected here.
				if (telephone != null && telephone.trim().length() != 0
						&& telephone.length() == 11) {
					etValidate.requestFocus();
					btnSendValidate.setEnabled(true);
					btnSendValidate
							.setBackgroundResource(R.drawable.button_action_bg);
				} else {
					btnSendValidate.setEnabled(false);
					btnSendValidate
							.setBackgroundResource(R.drawable.button_disable_bg);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// 验证码文本改变，校验非空
		etValidate = (EditText) findViewById(R.id.et_validate);
		etValidate.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String validate = etValidate.getText().toString();
				// Exactly six characters enable the start button; any other length, including
				// clearing the field, disables it.
				if (validate != null && validate.trim().length() != 0
						&& validate.length() == 6) {
					btnStart.setEnabled(true);
					btnStart.setBackgroundResource(R.drawable.button_action_bg);
				} else {
					btnStart.setEnabled(false);
					btnStart.setBackgroundResource(R.drawable.button_disable_bg);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		etValidate.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on gaining and losing focus alike, so any focus change replaces the error
				// background that start() may have set.
				etValidate
						.setBackgroundResource(R.drawable.edittext_focus_style);
			}
		});
		// 发送验证码按钮
		btnSendValidate = (Button) findViewById(R.id.btn_send_validate);
		btnSendValidate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checked before validateTelephone, which checks the network again; failing here
				// shows one toast and skips the number checks.
				boolean isNetworkAvailable = Util
						.isNetworkAvailable(RegisterLoginActivity.this);
				if (!isNetworkAvailable) {
					Util.showErrorToast(RegisterLoginActivity.this,
							R.string.network_not_available);
				} else {
					// Kept in the field rather than a local so start() can tell whether the number
					// was edited after the code was requested.
					telephone = etTelephone.getText().toString();
					boolean check = validateTelephone(telephone);
					if (check) {
						RequestParams params = new RequestParams(); // 请求参数
						params.put("telephone", telephone);
						String url = Util.appendUrl("member", "sms", "validate");																																										
						MiritroHttp.post(url, params,
								new MyJsonHttpResponseHandler(
										RegisterLoginActivity.this,
										"正在发送验证码......", url) {
									@Override
									public void onSuccess(int statusCode,
											Header[] headers,
											JSONObject response) {
										try {
											int errNO = response.getInt("errNO");
											// The code goes to the phone by SMS only; the server
											// checks it at login.
											if (errNO != 0) {
												Util.showErrorToast(RegisterLoginActivity.this,
														response.getString("errMsg"));
											}
										} catch (JSONException e) {
											Log.i(TAG,
													"get sms validate from json error:",
													e);
											// Parse failures are reported under the same endpoint
											// path as the request.
											Util.sendCrashInfoToService(RegisterLoginActivity.this,
													Util.appendUrl("member", "sms", "validate"), PussErrorMsg.ACTION_DATAERROR, e);
										}
									}
								});

						// 按钮改变状态
						btnSendValidate.setEnabled(false);
						btnSendValidate
								.setBackgroundResource(R.drawable.button_disable_bg);
						// Shows 60 at once; the thread's first tick, one second later, shows 59.
						btnSendValidate.setText(60 + "秒");
						btnSendValidate.setTextColor(Color.BLACK);

						// 后台更新UI
						MyThreadChangeBtnText myThreadChangeBtnText = new MyThreadChangeBtnText();
						myThreadChangeBtnText.start();
					}
				}
			}
		});
		btnStart = (Button) findViewById(R.id.btn_start);

	}

	/** 获取短信验证码或者按确定按钮，开始喽*/
	public void start(View v) {
		// telephone holds the number the code was sent to; nowTelephone is what the field holds
		// now.
		String nowTelephone = etTelephone.getText().toString();
		// validateTelephone shows its own toast on failure, so nothing more is shown here.
		boolean isLegal = validateTelephone(telephone);
		if (isLegal) {
			if (!telephone.equals(nowTelephone)) {
				// 手机号码与接收验证码的手机号码不一致！
				Toast toast = Toast.makeText(this,
						R.string.common_phone_not_only, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				String validateMessage = etValidate.getText().toString();
				// Checks only length and network; whether the code is right is decided by the
				// login response below.
				if (!validateMessage(validateMessage)) {
					// 验证码错误
					etValidate
							.setBackgroundResource(R.drawable.edittext_error_style);
				} else { // 请求成功跳转到会员登陆页面
					String url = Util.appendUrl("member", "login");
					RequestParams params = new RequestParams(); // 请求参数
					params.put("telephone", telephone);
					params.put("validate", validateMessage);
					MiritroHttp.post(url, params,
							new MyJsonHttpResponseHandler(RegisterLoginActivity.this,
											"正在登陆......", url) {
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									Log.i("RegisterLoginActivity", response.toString());
									try {
										int errNO = response.getInt("errNO");
										// A non-zero errNO marks the code field red and shows the
										// server's errMsg.
										if (errNO != 0) {
											etValidate
													.setBackgroundResource(R.drawable.edittext_error_style);
											String errMessage = response
													.getString("errMsg");
											Util.showErrorToast(
													RegisterLoginActivity.this,
													errMessage);

										} else {
											JSONObject data = response
													.getJSONObject("data");
											// The number saved is the one the server returns in
											// data, not the typed text.
											String phone = data
													.getString("phone");
											// 保存电话号码到Preference文件中
											MyPreference myPreference = MyPreference
													.getMyPreference(RegisterLoginActivity.this);
											SharedPreferences preference = myPreference
													.getPreference();
											SharedPreferences.Editor editor = preference
													.edit();
											editor.putString(TELEPHONE, phone);
											// commit() writes synchronously, so the number is
											// stored before the next activity starts.
											editor.commit();
											// 跳转到会员界面
											Intent intent = new Intent(
													RegisterLoginActivity.this,
													MemberActivity.class);
											startActivity(intent);
											// Stops the countdown thread at its next check so it
											// sends no more ticks to the finishing activity.
											mark = true;
											finish();
										}
									} catch (JSONException e) {
										// Also reached when data or phone is missing from a
										// response whose errNO is zero.
										Util.showErrorToast(
												RegisterLoginActivity.this,
												R.string.common_login_error);
										e.printStackTrace();
										Util.sendCrashInfoToService(RegisterLoginActivity.this,
												url, PussErrorMsg.ACTION_DATAERROR, e);
									}
								}
							});
				}
			}
		}
	}
	
	/** 校验号码是否合理*/
	private boolean validateTelephone(String telephone) {
		// Returns true only for a non-blank 11-character number with the network up; each failure
		// shows one centred toast and returns false.
		boolean isLegal = false;
		Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// A whitespace-only number counts as empty: 11 spaces hits this branch, not the length
		// check.
		if (telephone == null || telephone.trim().length() == 0) { // 电话号码为空
			toast.setText(R.string.please_input_telephone);
			toast.show();
		} else if (telephone.length() != 11) { // 电话号码格式错误
			toast.setText(R.string.please_input_correct_telephone);
			toast.show();
		} else {
			boolean isNetworkAvailable = Util
					.isNetworkAvailable(RegisterLoginActivity.this);
			if (!isNetworkAvailable) { // 网络状态不好
				toast.setText(R.string.network_not_available);
				toast.show();
			} else {
				isLegal = true;
			}
		}
		return isLegal;
	}
	
	/** 检验验证码格式，正确则进入下一步；验证码本身由服务器在登录时核对*/
	private boolean validateMessage(String code) {
		boolean isLegal = false;
		Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// Unlike the number, the code is not trimmed, so six spaces pass this check.
		if (code == null || code.length() != 6) {
			// 验证码错误
			toast.setText(R.string.please_input_correct_validate);
			toast.show();
		} else {
			boolean isNetworkAvailable = Util
					.isNetworkAvailable(RegisterLoginActivity.this);
			if (!isNetworkAvailable) { // 网络状态不好
				toast.setText(R.string.network_not_available);
				toast.show();
			} else {
				isLegal = true;
			}
		}
		return isLegal;
	}
	
	/** 点击按钮显示声明页面，并带上已输入的号码和验证码*/
	public void statement(View v){
		Intent intent = new Intent(this, StatementActivity.class);
		String telephone = etTelephone.getText().toString();
		// Blank input is sent as an empty string, so StatementActivity gets both extras either
		// way.
		if(telephone == null || telephone.trim().length() == 0){
			telephone = "";
		}
		intent.putExtra(TELEPHONE, telephone);
		String validateMessage = etValidate.getText().toString();
		if(validateMessage == null || validateMessage.trim().length() == 0){
			validateMessage = "";
		}
		intent.putExtra(VALIDAE, validateMessage);
		// Request code 0 identifies this launch if a result comes back.
		startActivityForResult(intent, 0);
	}

	private class MyHandlerChangeBtnText extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Only messages tagged with the code the countdown thread uses are handled; others are
			// ignored.
			if (msg.what == 0x124) {
				Bundle mbundle = msg.getData();
				int seconds = mbundle.getInt("seconds");
				// Zero ends the countdown: the button reads re-send, turns white and is enabled
				// again; every other value only updates the seconds text and leaves it disabled.
				if (seconds == 0) {
					btnSendValidate.setText(R.string.re_send);
					btnSendValidate.setTextColor(getResources().getColor(
							R.color.white));
					btnSendValidate.setEnabled(true);
					btnSendValidate
							.setBackgroundResource(R.drawable.button_action_bg);
				} else {
					btnSendValidate.setText(seconds + "秒");
				}
			}
		}
	}

	private class MyThreadChangeBtnText extends Thread {

		@Override
		public void run() {
			// Sleeps before each send, so 60 ticks (59 down to 0) arrive about a second apart and
			// the final 0 comes roughly a minute after the click.
			for (int second = 59; second >= 0; second--) {
				// Once login sets mark, the loop exits at its next pass and no further ticks are
				// sent.
				if (!mark) {
					try {
						Thread.sleep(1000);
						// Each tick carries its remaining seconds in a Bundle under the key
						// seconds, which handleMessage reads.
						Message msg = new Message();
						msg.what = 0x124;
						Bundle mbundle = new Bundle();
						mbundle.putInt("seconds", second);
						msg.setData(mbundle);
						myHandlerChangeBtnText.sendMessage(msg);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Util.sendCrashInfoToService(RegisterLoginActivity.this,
								"null", PussErrorMsg.ACTION_DATAERROR, e);
					}
				} else {
					break;
				}
			}
		}
	}
}
