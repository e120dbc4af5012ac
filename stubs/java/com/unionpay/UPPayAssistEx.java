package com.unionpay;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the UnionPay payment plugin's UPPayAssistEx. startPayByJAR starts the given pay
 * activity (the stand-in com.unionpay.uppay.PayActivity) for a result, with the trade number in
 * extra "tn" and the mode ("00" production, "01" test) in extra "mode"; the activity answers in
 * the "pay_result" extra of its result Intent.
 */
public class UPPayAssistEx {

	public static final int REQUEST_CODE = 10;

	public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId,
			String sysProvider, String tn, String mode) {
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
