package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for the Baidu push SDK's PushMessageReceiver: the app's receiver extends it and the
 * manifest registers it for the three actions below. onReceive turns the push service's
 * broadcasts into the callbacks:
 *
 * ACTION_MESSAGE (a pass-through message): "message" (String), "custom_content" (String)
 *   -> onMessage(context, message, customContent)
 * ACTION_NOTIFICATION_CLICK (the member tapped a notification): "notification_title",
 *   "notification_description", "custom_content" (Strings)
 *   -> onNotificationClicked(context, title, description, customContent)
 * ACTION_RECEIVE (the answer to a request of the app), by the String extra "method":
 *   "method_bind"      -> onBind(context, error_code, appid, user_id, channel_id, request_id)
 *   "method_unbind"    -> onUnbind(context, error_code, request_id)
 *   "method_set_tags"  -> onSetTags(context, error_code, success_tags, fail_tags, request_id)
 *   "method_del_tags"  -> onDelTags(context, error_code, success_tags, fail_tags, request_id)
 *   "method_list_tags" -> onListTags(context, error_code, tags, request_id)
 *   "method_notification_arrived" -> onNotificationArrived(context, notification_title,
 *                         notification_description, custom_content)
 *   with "error_code" an int (0 success, the default), "appid", "user_id", "channel_id",
 *   "request_id" Strings, and "success_tags", "fail_tags", "tags" String array lists.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String title = intent.getStringExtra("notification_title");
		String description = intent.getStringExtra("notification_description");
		String customContent = intent.getStringExtra("custom_content");
		if (ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra("message"), customContent);
		} else if (ACTION_NOTIFICATION_CLICK.equals(action)) {
			onNotificationClicked(context, title, description, customContent);
		} else if (ACTION_RECEIVE.equals(action)) {
			String method = intent.getStringExtra("method");
			int errorCode = intent.getIntExtra("error_code", 0);
			String requestId = intent.getStringExtra("request_id");
			List<String> successTags = intent.getStringArrayListExtra("success_tags");
			List<String> failTags = intent.getStringArrayListExtra("fail_tags");
			if ("method_bind".equals(method)) {
				onBind(context, errorCode, intent.getStringExtra("appid"), intent.getStringExtra("user_id"),
						intent.getStringExtra("channel_id"), requestId);
			} else if ("method_unbind".equals(method)) {
				onUnbind(context, errorCode, requestId);
			} else if ("method_set_tags".equals(method)) {
				onSetTags(context, errorCode, successTags, failTags, requestId);
			} else if ("method_del_tags".equals(method)) {
				onDelTags(context, errorCode, successTags, failTags, requestId);
			} else if ("method_list_tags".equals(method)) {
				onListTags(context, errorCode, intent.getStringArrayListExtra("tags"), requestId);
			} else if ("method_notification_arrived".equals(method)) {
				onNotificationArrived(context, title, description, customContent);
			}
		}
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationArrived(Context context, String title, String description,
			String customContentString);

	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContentString);
}
