package com.miritro.member.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ByteArrayEntity;

/**
 * The one HTTP client of the app. Every url is a path from Util.appendUrl; the server's base
 * address comes from the system property "miritro.server".
 */
public class MiritroHttp {

	/**
	 * One client shared by every call.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	private static String getAbsoluteUrl(String url) {
		return System.getProperty("miritro.server", "http://127.0.0.1:8080") + url;
	}

	public static void get(String url, AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), responseHandler);
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Posts json as the request body.
	 */
	public static void post(Context context, String url, String json, AsyncHttpResponseHandler responseHandler) {
		// The body is the UTF-8 bytes of json, so non-ASCII text arrives intact; a null json
		// throws before anything is sent.
		client.post(context, getAbsoluteUrl(url), new ByteArrayEntity(json.getBytes(StandardCharsets.UTF_8)), "application/json", responseHandler);
	}
}
