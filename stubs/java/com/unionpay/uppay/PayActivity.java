package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the UnionPay plugin's payment screen. No card can be paid here, so on creation it
 * returns at once a result Intent whose extra "pay_result" is "cancel", unless a test set another
 * value ("success", "fail") with setPayResult; that value holds for the next screen only. Main
 * code never calls the setter.
 */
public class PayActivity extends Activity {

	private static volatile String nextResult;

	/** Test hook: the pay_result the next PayActivity returns; null restores "cancel". */
	public static void setPayResult(String result) {
		nextResult = result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String result = nextResult;
		nextResult = null;
		Intent data = new Intent();
		data.putExtra("pay_result", result == null ? "cancel" : result);
		setResult(RESULT_OK, data);
		finish();
	}
}
