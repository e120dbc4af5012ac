/*
 * Paces a repeating focus loop at one round per 1500 ms plus focus time; the success flag and
 * camera argument are ignored, so a failed focus is retried on the same schedule as a successful
 * one.
 */
package com.brarovik.barcode.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;

/**
 * 对焦回调：每次对焦完成后，延时向setHandler()给出的Handler发送消息100，由其再次请求对焦；
 * Handler为null时不做任何事。
 */
public class AutoFocusCallbackImpl implements Camera.AutoFocusCallback {
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private Handler handler;

	public AutoFocusCallbackImpl(Context context) {
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (handler != null) {
			handler.sendEmptyMessageDelayed(100, AUTO_FOCUS_INTERVAL_MS);
		}
	}
}
