package com.miritro.member.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.miritro.member.MemberActivity;
import com.miritro.member.MerchantInfoDetailActivity;
import com.miritro.member.RegisterLoginActivity;
import com.miritro.member.SuccessPayActivity;
import com.miritro.member.UseCardsDetailActivity;
import com.miritro.member.UseCouponDetailActivity;
import com.miritro.member.model.MyPreference;
import com.miritro.member.util.MiritroHttp;
import com.miritro.member.util.Util;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Baidu push callbacks. Only bind, pass-through messages and notification clicks act; the
 * tag and unbind callbacks only log.
 */
public class PushMessageReceiver extends
		com.baidu.android.pushservice.PushMessageReceiver {

	/** TAG to Log */
	private final String TAG = "PushMessageReceiver";

	/**
	 * 调用PushManager.startWork后，sdk将对push
	 * server发起绑定请求，这个过程是异步的。绑定请求的结果通过onBind返回。 如果您需要用单播推送，需要把这里获取的channel
	 * id和user id上传到应用server中，再调用server接口用channel id和user id给单个手机或者用户推送。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id
	 * @param userId
	 *            应用user id
	 * @param channelId
	 *            应用channel id
	 * @param requestId
	 *            向服务端发起的请求id
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		// A nonzero errorCode means binding failed, so nothing is sent and the server keeps
		// whatever channel id it had before.
		if (errorCode == 0) {
			MyPreference myPreference = MyPreference.getMyPreference(context
					.getApplicationContext());
			SharedPreferences sp = myPreference.getPreference();
			// If no phone is stored, the URL ends in an empty segment, "/member/phoneid/".
			String phone = sp.getString(RegisterLoginActivity.TELEPHONE, "");
			RequestParams params = new RequestParams();
			params.put("phoneid", channelId);
			System.out.println("RequestParams;" + channelId);
			// The handler overrides nothing, so the server's reply and any failure are ignored.
			MiritroHttp.get(Util.appendUrl("member", "phoneid", phone),
					params, new JsonHttpResponseHandler() {

					});
		}
	}

	/**
	 * 删除标签观测点
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            错误码。删除标签的结果码，0表示成功
	 * @param successTags
	 *            成功删除的tag
	 * @param failTags
	 *            失败删除的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId) {
		Log.i(TAG, "onDelTags");

	}

	/**
	 * 获取标签观测点
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            错误码。列举tag的结果码，0表示成功
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
		Log.i(TAG, "onListTags");

	}

	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		System.out.println(message);
		try {
			// The payload must be a JSON object with a "custom_content" object; if either is
			// missing, a JSONException skips every branch below.
			JSONObject json = (new JSONObject(message))
					.getJSONObject("custom_content");

			System.out.println("收到的消息" + json.toString());

			// The null check never fails here, since getJSONObject throws rather than return null;
			// only a missing "type" skips routing.
			if (json != null && json.has("type")) {

				String type = json.getString("type");
				if ("openCard".equals(type)) { // 消费卡开卡

					// FLAG_ACTIVITY_NEW_TASK is required because a receiver context is not an
					// Activity; without it startActivity throws.
					Intent intent = new Intent(context.getApplicationContext(),
							MemberActivity.class);
					intent.putExtra("mark", "push");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);

				} else if ("posOrder".equals(type)) { // 优惠劵消费推送

					System.out.println("券推送");
					Intent intent = new Intent(context.getApplicationContext(),
							UseCouponDetailActivity.class);

					// A missing posOrderId throws before the activity starts, so no screen opens
					// at all.
					String posOrd = json.getString("posOrderId");
					intent.putExtra("posOrderId", posOrd);// 优惠流水ID
					intent.putExtra("mark", "push");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);

				} else if ("memberCardPay".equals(type)) {// 消费卡消费推送

					System.out.println("券推送");
					// Every field read below is required; one missing key aborts the launch.
					// amount is read as a double but cardBalance as a string, so the receiver must
					// read them with matching getters.
					Intent intent = new Intent(context, UseCardsDetailActivity.class);

					intent.putExtra("type", json.getString("type"));// type(消息类型
																	// 如：消费卡消费
																	// 充值
																	// 撤销)
					intent.putExtra("amount", json.getDouble("amount"));// amount(金额)
					intent.putExtra("cardNo", json.getString("cardNo"));// cardNo
																		// 卡号

					intent.putExtra("merchantName",
							json.getString("merchantName"));// 商家名称
					intent.putExtra("logo", json.getString("logo"));// logo
					intent.putExtra("cardBalance",
							json.getString("cardBalance"));// 卡余额

					intent.putExtra("mark", "push");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(intent);

				} else if ("consume".equals(type)) {

				} else if ("recharge".equals(type) || "revoke".equals(type)
						|| "rechargeRevoke".equals(type)) {// 充值或撤销推送

					Intent intent = new Intent(context, SuccessPayActivity.class);
					intent.putExtra("type", json.getString("type"));// type(消息类型
																	// 如：消费卡消费
																	// 充值
																	// 撤销)
					intent.putExtra("transLogId",
							json.getString("transLogId"));// 交易流水ID
					intent.putExtra("mark", "push");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(intent);

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 接收通知到达的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationArrived(Context context, String title,
			String description, String customContentString) {
		Log.i(TAG, "onNotificationArrived");

	}

	/**
	 * 接收通知点击的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		Log.i(TAG, "onNotificationClicked");

		try {
			// A null customContentString returns here and a non-JSON one throws JSONException, so
			// the click opens nothing.
			if (customContentString == null) {
				return;
			}
			JSONObject json = new JSONObject(customContentString);
			Log.i(TAG, customContentString);
			if (json != null && json.has("type")) {

				String type = json.getString("type");

				if ("promotion".equals(type)) { // 商家促销消息

					String pushMsgId = json.getString("pushMsgId");

					Intent intent = new Intent(context.getApplicationContext(),
							MerchantInfoDetailActivity.class);
					// pushMsgId must be a decimal integer string; otherwise NumberFormatException
					// escapes this catch, which handles only JSONException.
					intent.putExtra("infoId", Integer.parseInt(pushMsgId));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);

				} else if ("posOrder".equals(type)) { // 优惠劵消费推送

					// Unlike the pass-through path, no "mark" extra is set, so the activity cannot
					// tell this launch came from a push.
					Intent intent = new Intent(context.getApplicationContext(),
							UseCouponDetailActivity.class);
					String posOrderId = json.getString("posOrderId");
					intent.putExtra("posOrderId", posOrderId);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
	 * @param successTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId) {
		Log.i(TAG, "onSetTags");

	}

	/**
	 * 解除绑定的回调函数。
	 * 
	 * @param context
	 * @param errorCode
	 * @param requestId
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		Log.i(TAG, "onUnbind");
	}
}
