package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's PayTask (the Alipay client and its payment screens are not to be
 * had here). pay() answers in Alipay's result text, resultStatus={..};memo={..};result={..}. No
 * payment can be made here, so the answer is unpaid: status 6001 (user cancelled) and an empty
 * result. A test may set the status the next pay() answers with setResultStatus (for example
 * "9000", whose result then carries the order string back); the status holds for that one call.
 * Main code never calls the setter.
 */
public class PayTask {

	public static final String CANCELLED = "6001";

	private static volatile String nextStatus;

	/** The activity the Alipay screens would be shown over. */
	public PayTask(Activity activity) {
	}

	/** Test hook: the resultStatus the next pay() answers with; null restores the unpaid answer. */
	public static void setResultStatus(String status) {
		nextStatus = status;
	}

	/** Blocks like the real call would; must not run on the main thread. */
	public String pay(String payInfo) {
		String status = nextStatus;
		nextStatus = null;
		if (status == null) {
			status = CANCELLED;
		}
		String result = "9000".equals(status) ? payInfo : "";
		return "resultStatus={" + status + "};memo={};result={" + result + "}";
	}
}
