package com.miritro.member.util;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.miritro.member.R;
import com.miritro.member.model.ApiResponse;

import java.lang.reflect.Type;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a progress dialog with the tip from its making until the request ends. With a type, a success is parsed
 * into an ApiResponse of that type and handed to onSuccessObject. A failure toasts and reports.
 */
public class MyJsonHttpResponseHandler extends JsonHttpResponseHandler {

	private Activity activity;
	private String url;
	private Type type;
	private ProgressDialogUtil progressDialog;

	public MyJsonHttpResponseHandler(Activity activity, String tip, String url) {
		this.activity = activity;
		this.url = url;
		progressDialog = new ProgressDialogUtil(activity, tip);
	}

	public MyJsonHttpResponseHandler(Activity activity, String tip, String url, Type type) {
		this(activity, tip, url);
		this.type = type;
	}

	/**
	 * Only the TypeToken's Type is kept.
	 */
	public MyJsonHttpResponseHandler(Activity activity, String tip, String url, TypeToken typeToken) {
		this(activity, tip, url, typeToken.getType());
	}

	@Override
	public void onFinish() {
		// onFinish runs after both success and failure, so the dialog is closed either way.
		progressDialog.dismiss();
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		// Without a type, a success does nothing here.
		if (type != null) {
			// The JSONObject is turned back into text so Gson can map it onto the given type.
			onSuccessObject(GsonUtils.getObjectFromJson(response.toString(), type));
		}
	}

	/**
	 * Empty by default; override it to get the parsed response. Called only when a type was given.
	 */
	public void onSuccessObject(ApiResponse apiResponse) {
	}

	/**
	 * All three failure forms, whatever shape the error body has, end in the same toast and
	 * report.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		failure(statusCode, throwable);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		failure(statusCode, throwable);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		failure(statusCode, throwable);
	}

	/**
	 * No status means no answer came: a time-out. Any other status is a bad answer of the server.
	 */
	private void failure(int statusCode, Throwable throwable) {
		if (statusCode == 0) {
			Util.showErrorToast(activity, R.string.common_request_time_out);
			Util.sendCrashInfoToService(activity, url, PussErrorMsg.REQUEST_TIMEOUT, throwable);
		} else {
			// Any non-zero status, 4xx and 5xx alike, counts as a server error.
			Util.showErrorToast(activity, R.string.common_service_response_error);
			Util.sendCrashInfoToService(activity, url, PussErrorMsg.SERVICE_RESPONSE_ERROR, throwable);
		}
	}
}
